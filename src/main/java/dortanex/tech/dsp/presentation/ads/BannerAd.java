/*
 * Banner ad that subscribes to the default EventBus when constructed and turns bus events carrying
 * its uuid into tracking calls and listener callbacks. fetchAd builds the request with BaseAd
 * helpers and hands the response to a BannerLoadCallback. showAd acts only once bannerView has
 * been set, and destroyAd clears it again on the main thread. Settings start from a default
 * builder and can be swapped with setBannerSettings, which getOrCreateBannerView reads on each
 * call.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.BannerSettings;
import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.AdData;
import dortanex.tech.dsp.BannerListener;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.ReporterPayload;
import dortanex.tech.dsp.presentation.views.BannerAttachedEvent;
import dortanex.tech.dsp.presentation.views.CloseEvent;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import dortanex.tech.dsp.presentation.views.WebViewUrlEvent;

public class BannerAd extends BaseAd {

    DortanexBannerView bannerView;
    BannerSettings bannerSettings;

    public BannerAd(AdConfig config, Activity activity) {
        super(config, activity);
        this.bannerSettings = BannerSettings
                .builder()
                .build();

        // EventBus throws if the same subscriber is registered twice, so an instance that is
        // already registered returns early and also skips the log line below.
        if (EventBus.getDefault().isRegistered(this))
            return;
        EventBus.getDefault().register(this);

        Log.i("dortanex-dsp", "Create new banner ad");
    }

    /**
     * A layout ID of 0 means no existing view was configured, so a fresh banner view is built.
     * Otherwise the view is looked up in the given activity, and the result is null if that
     * activity has no view with that ID.
     */
    final DortanexBannerView getOrCreateBannerView(Activity activity) {
        int bannerLayoutID = this.bannerSettings.getBannerLayoutID();
        if (bannerLayoutID == 0) {
            return new DortanexBannerView(activity);
        }
        return activity.findViewById(bannerLayoutID);
    }

    private void onImpression() {
        // The callback is posted to the UI thread of the stored activity, and the cast assumes the
        // listener set on a banner is a BannerListener.
        if (listener != null)
            activity.get().runOnUiThread(() -> ((BannerListener) listener).onImpression());
    }

    @Override
    public void destroyAd() {
        super.destroyAd();

        // Clearing the view is posted to the main looper because view visibility may only change
        // on the UI thread. The null check runs inside the posted task, so a repeated destroy
        // finds null and does nothing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (bannerView == null)
                return;
            bannerView.setVisibility(View.GONE);
            bannerView = null;
        });
    }

    @Override
    public void fetchAd(Activity activity) {
        AdData adData = createAdRequest(activity, null);
        Request rq = createRequest(activity, adData);
        // A new random request ID is drawn for every fetch and passed to the load callback
        // together with this ad and the activity.
        String requestID = getRandomRequestID();
        fetchAd(rq, new BannerLoadCallback(this, requestID, activity));
    }

    public DortanexBannerView getBannerView() {
        return bannerView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.banner_layout;
    }

    @Override
    public int getAdType() {
        return 2;
    }

    @Subscribe
    public void onCloseEvent(CloseEvent event) {
        // Every registered ad receives each event, so each handler compares the event's uuid with
        // this ad's uuid and ignores the rest.
        if (event.uuid.equals(uuid)) {
            onAdClosed();
        }
    }

    @Subscribe
    public void onTrackClickEvent(WebViewUrlEvent event) {
        if (event.uuid.equals(uuid)) {
            trackClick(event.adResponse.getClickUrl());
            onTrackAdClicked(new ReporterPayload(event.adResponse.getAdId(), ""));
            onAdClicked();
        }
    }

    @Subscribe
    public void onTrackViewEvent(BannerAttachedEvent event) {
        if (event.uuid.equals(uuid)) {
            // A banner attaching counts as its impression. The impression URL is hit, the reporter
            // is told, and then onAdShown and onImpression fire in that order.
            trackView(event.response.getImpressionUrl());
            onTrackAdShown(new ReporterPayload(event.response.getAdId(), ""));

            onAdShown();
            onImpression();
        }
    }

    /**
     * Only later calls to getOrCreateBannerView see the new settings; an existing bannerView is
     * left as it is.
     */
    public void setBannerSettings(BannerSettings bannerSettings) {
        this.bannerSettings = bannerSettings;
    }

    //---------------------------- Show ad -------------------------------

    @Override
    public void showAd(Activity activity) {
        // Nothing is shown until bannerView has been assigned, and destroyAd sets it back to null.
        if (bannerView == null)
            return;

        bannerView.show(activity);
    }
}
