/*
 * Runs the rewarded format of the waterfall. It hands each adapter a fresh
 * RewardedWaterfallParameters for both loading and showing. Adapter events arrive through the
 * RewardedAdapterListener methods and are logged. Load, show and close events first update the
 * base state, then go to the inherited callback cast to RewardedListener. Video and reward events
 * go straight to the callback without touching base state.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.util.Log;

import dortanex.tech.AdException;
import dortanex.tech.AdapterParameters;
import dortanex.tech.MediationAdapter;
import dortanex.tech.MediationInfo;
import dortanex.tech.RewardedAdapterListener;
import dortanex.tech.core.RewardedListener;
import dortanex.tech.utils.SdkUtils;

final public class RewardedWaterfall extends AbstractWaterfallAd implements RewardedAdapterListener {

  public RewardedWaterfall(String placementName) {
    super(placementName);
  }

  @Override
  public String getLogTag() {
    return "dortanex-waterfall-rewarded";
  }

  @Override
  public String getAdFormat() {
    return "rewarded";
  }

  @Override
  public void showAdapter(Activity activity, MediationAdapter adapterInstance) {
    // Each show builds new parameters rather than reusing the ones from the load.
    adapterInstance.showRewarded(activity, createAdapterParameters(adapterInstance), this);
  }

  @Override
  public void startLoad(Activity activity, MediationAdapter adapterInstance) {
    // The tracker is set before loadRewarded, so it is in place for everything the load reports.
    adapterInstance.setAnalyticTracker(this);
    adapterInstance.loadRewarded(activity, createAdapterParameters(adapterInstance), this);
  }

  @Override
  public AdapterParameters createAdapterParameters(MediationAdapter adapterInstance) {
    String className = SdkUtils.getFormattedClassName(adapterInstance.getClass());
    return new RewardedWaterfallParameters(this, className);
  }

  @Override
  public void destroyAdapter(MediationAdapter adapterInstance) {
    adapterInstance.destroyRewarded();
  }

  @Override
  public void resetAfterFailure(AdException adError) {
    adError.setCaused("RewardedWaterfall");
    Log.i(getLogTag(), buildErrorMessage("onRewardedLoadFail", "onWaterfallLoadFailed").concat(adError.toJSONString()));
    super.resetAfterFailure(adError);
    // The cast throws ClassCastException if the callback set on the base class is not a
    // RewardedListener.
    if (callback != null) ((RewardedListener) callback).onRewardedLoadFail(createPayload(), adError);
  }

  @Override
  public void markLoaded() {
    Log.i(getLogTag(), buildErrorMessage("onRewardedLoaded", "onWaterfallLoaded"));
    super.markLoaded();
    // Base state is marked loaded before the callback runs, so the callback sees the ad as loaded.
    if (callback != null) ((RewardedListener) callback).onRewardedLoaded(createPayload());
  }

  @Override
  public void onAdShown(MediationInfo mediationInfo) {
    // The base class handles the show before logging, unlike the other events.
    super.onAdShown(mediationInfo);
    Log.i(getLogTag(), buildErrorMessage("onRewardedShown", "onAdShown"));
    if (callback != null) ((RewardedListener) callback).onRewardedShown(createPayload());
  }

  @Override
  public void onAdClosed() {
    Log.i(getLogTag(), buildErrorMessage("onRewardedClosed", "onAdClosed"));
    super.onAdClosed();
    // Unlike the banner format, closing needs no view cleanup; only base state and the callback
    // are involved.
    if (callback != null) ((RewardedListener) callback).onRewardedClosed(createPayload());
  }

  @Override
  public void onAdShowFailed(AdException adError) {
    adError.setCaused("RewardedWaterfall");
    Log.i(getLogTag(), buildErrorMessage("onRewardedShowFailed", "onAdShowFailed").concat(adError.toJSONString()));
    super.onAdShowFailed(adError);
    if (callback != null) ((RewardedListener) callback).onRewardedShowFailed(createPayload(), adError);
  }

  @Override
  public void onVideoStarted() {
    Log.i(getLogTag(), buildErrorMessage("onRewardedVideoStarted", "onVideoStarted"));
    // Video progress and reward events change no waterfall state.
    if (callback != null) ((RewardedListener) callback).onRewardedVideoStarted(createPayload());
  }

  @Override
  public void onVideoCompleted() {
    Log.i(getLogTag(), buildErrorMessage("onRewardedVideoCompleted", "onVideoCompleted"));
    if (callback != null) ((RewardedListener) callback).onRewardedVideoCompleted(createPayload());
  }

  @Override
  public void onUserRewarded() {
    Log.i(getLogTag(), buildErrorMessage("onUserRewarded", "onUserRewarded"));
    if (callback != null) ((RewardedListener) callback).onUserRewarded(createPayload());
  }
}
