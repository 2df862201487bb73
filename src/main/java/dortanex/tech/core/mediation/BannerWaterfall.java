/*
 * Runs the banner format of the waterfall. Before each adapter load it creates a new BannerView,
 * or looks one up in the activity layout, and hands it to the adapter through a fresh
 * BannerWaterfallParameters. Adapter events come back through the BannerAdapterListener methods.
 * Each one lets the base class update its state and then forwards the event to the BannerListener.
 * When the banner is shown, showAd pins the view to the bottom of the activity content if it is
 * not yet attached. On close, the view is torn down on the main thread.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dortanex.tech.AdException;
import dortanex.tech.BannerAdapterListener;
import dortanex.tech.BannerAdapterParameters;
import dortanex.tech.BannerSettings;
import dortanex.tech.BannerView;
import dortanex.tech.MediationAdapter;
import dortanex.tech.MediationInfo;
import dortanex.tech.core.BannerListener;
import dortanex.tech.core.MediationListener;
import dortanex.tech.utils.SdkUtils;

final public class BannerWaterfall extends AbstractWaterfallAd implements BannerAdapterListener {

  private BannerView bannerView;
  private BannerListener listener;
  /**
   * Starts as a freshly built BannerSettings, so startLoad has settings to read even if
   * setSettings is never called.
   */
  private BannerSettings settings = BannerSettings.builder().build();

  public BannerWaterfall(String placementName) {
    super(placementName);
  }

  /**
   * BannerWaterfallParameters reads settings through this at call time, so a later setSettings is
   * seen by parameters made earlier.
   */
  public static BannerSettings getSettingsOf(BannerWaterfall waterfall) {
    return waterfall.settings;
  }

  public static BannerView getBannerViewOf(BannerWaterfall waterfall) {
    return waterfall.bannerView;
  }

  public BannerView getBannerView() {
    return bannerView;
  }

  @Override
  public String getLogTag() {
    return "dortanex-waterfall-banner";
  }

  @Override
  public String getAdFormat() {
    return "banner";
  }

  @Override
  public void showAdapter(Activity activity, MediationAdapter adapterInstance) {
    // Builds new parameters for each show call instead of reusing the ones from the load.
    adapterInstance.showBanner(activity, createAdapterParameters(adapterInstance), this);
  }

  @Override
  public void showAd(Activity activity) {
    // With no view, nothing is loaded or found; the base showAd is skipped, so state and listeners
    // stay untouched.
    if (bannerView == null) return;

    // A layout view that is already in the window is left where it is, and a view is never added
    // to the content twice.
    if (!bannerView.isAttachedToWindow()) {
      addBannerToActivity(activity, bannerView);
    }

    super.showAd(activity);
  }

  @Override
  public void setCallback(MediationListener adapterCallback) {
    // Throws ClassCastException if the callback is not a BannerListener.
    setListener((BannerListener) adapterCallback);
  }

  public void setListener(BannerListener adapterListener) {
    listener = adapterListener;
  }

  public void setSettings(BannerSettings adapterSettings) {
    settings = adapterSettings;
  }

  @Override
  public void startLoad(Activity activity, MediationAdapter adapterInstance) {
    // Runs before the parameters are made, so the adapter's getBannerView returns this load's
    // view. Each load replaces the previous view.
    createBannerView(activity, settings);
    BannerAdapterParameters adapterParams = createAdapterParameters(adapterInstance);

    // The tracker is set before loadBanner, so it is in place for everything the load reports.
    adapterInstance.setAnalyticTracker(this);
    adapterInstance.loadBanner(activity, adapterParams, this);
  }

  @Override
  public BannerAdapterParameters createAdapterParameters(MediationAdapter adapterInstance) {
    String className = SdkUtils.getFormattedClassName(adapterInstance.getClass());
    return new BannerWaterfallParameters(this, className);
  }

  private void createBannerView(Activity activity, BannerSettings adapterSettings) {
    int id = adapterSettings.getBannerLayoutID();

    // No layout id given: create a standalone view, otherwise use the one from the activity layout
    if (id == 0) {
      bannerView = new BannerView(activity);
    } else {
      // findViewById returns null when the id is not in the current layout, and showAd then does
      // nothing.
      bannerView = activity.findViewById(id);
    }
  }

  @Override
  public void destroyAdapter(MediationAdapter adapterInstance) {
    adapterInstance.destroyBanner();
  }

  private void addBannerToActivity(Activity activity, BannerView view) {
    activity.runOnUiThread(() -> {
      // Height is 50 dp converted to pixels, so a density of 2.0 gives 100 px, at full width and
      // anchored to the bottom. The work runs on the UI thread because it changes the view tree.
      int containerHeight = (int) (50 * activity.getResources().getDisplayMetrics().density);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
      layoutParams.gravity = Gravity.BOTTOM;
      activity.addContentView(view, layoutParams);
    });
  }

  @Override
  public void resetAfterFailure(AdException adError) {
    adError.setCaused("BannerWaterfall");
    Log.i(getLogTag(), buildErrorMessage("onBannerLoadFailed", "onWaterfallLoadFailed").concat(adError.toJSONString()));
    // The base reset runs before the listener call, so the listener sees the state after the
    // failure.
    super.resetAfterFailure(adError);
    if (listener != null) listener.onBannerLoadFailed(createPayload(), adError);
  }

  @Override
  public void markLoaded() {
    Log.i(getLogTag(), buildErrorMessage("onBannerLoaded", "onWaterfallLoaded"));
    // As with failures, the base state changes first and the listener is told afterwards.
    super.markLoaded();
    if (listener != null) listener.onBannerLoaded(createPayload());
  }

  @Override
  public void onAdShown(MediationInfo mediationInfo) {
    // Unlike the other events, the base class handles this one before anything is logged.
    super.onAdShown(mediationInfo);
    Log.i(getLogTag(), buildErrorMessage("onBannerShown", "onAdShown"));
    if (listener != null) listener.onBannerShown(createPayload());
  }

  @Override
  public void onAdClosed() {
    Log.i(getLogTag(), buildErrorMessage("onBannerClosed", "onAdClosed"));
    super.onAdClosed();

    // Cleanup is posted, so onBannerClosed fires first. A showAd before the post runs still sees
    // the old view. A BannerView from the activity layout only loses its children; one that was
    // added to the content (no layout id) is also taken out of it. The post cleans up the view it
    // was made for, so a view that a new load made in between is kept, and so is the layout view
    // that a new load took back.
    final BannerView closed = bannerView;
    Handler mainThread = new Handler(Looper.getMainLooper());
    mainThread.post(() -> {
      ViewGroup group = closed;
      if (group == null) return;
      group.removeAllViews();
      if (settings.getBannerLayoutID() == 0 && group.getParent() instanceof ViewGroup) ((ViewGroup) group.getParent()).removeView(group);
      // The reference is cleared only while the state is NOT_LOADED, so a load started after the
      // close keeps its view.
      if (bannerView == closed && getState() == AdState.NOT_LOADED) bannerView = null;
    });

    if (listener != null) listener.onBannerClosed(createPayload());
  }

  @Override
  public void onAdShowFailed(AdException adError) {
    adError.setCaused("BannerWaterfall");
    Log.i(getLogTag(), buildErrorMessage("onBannerShowFailed", "onAdShowFailed").concat(adError.toJSONString()));
    // Base show-failure handling runs before the listener hears of it.
    super.onAdShowFailed(adError);
    if (listener != null) listener.onBannerShowFailed(createPayload(), adError);
  }

  @Override
  public void onImpression(MediationInfo mediationInfo) {
    // Impressions skip the base class, so they change no waterfall state.
    Log.i(getLogTag(), buildErrorMessage("onImpression", "onImpression"));
    if (listener != null) listener.onBannerImpression(createPayload());
  }
}
