/*
 * Interstitial ad shown in InterstitialAdActivity, which is started with this ad's uuid under the
 * extra "ID". It registers on the default EventBus and reacts only to activity events whose adId
 * matches that uuid. When the screen is created, it posts the valid renderers back in an
 * InterstitialViewEvent and records the show. Close, click, view and show-failure events map to
 * the matching BaseAd calls.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.ReporterPayload;
import dortanex.tech.dsp.presentation.activities.AdViewEvent;
import dortanex.tech.dsp.presentation.activities.AdClosedEvent;
import dortanex.tech.dsp.presentation.activities.AdClickEvent;
import dortanex.tech.dsp.presentation.activities.AdShowFailedEvent;
import dortanex.tech.dsp.presentation.activities.InterstitialViewEvent;
import dortanex.tech.dsp.presentation.activities.InterstitialAdActivity;
import dortanex.tech.dsp.presentation.activities.AdScreenCreatedEvent;

public class InterstitialAd extends CreativeAd {

    public InterstitialAd(AdConfig config, Activity activity) {
        super(config, activity);

        // Registering twice would make EventBus throw, so an instance that is already registered
        // returns early without logging.
        if (EventBus.getDefault().isRegistered(this))
            return;

        EventBus.getDefault().register(this);

        Log.i("dortanex-dsp", "Create new interstitial ad");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_interstitial_ad;
    }

    @Override
    public int getAdType() {
        return 1;
    }

    @Subscribe
    public void onCloseEvent(AdClosedEvent event) {
        // Every registered ad receives each event, so the adId check keeps one ad from reacting to
        // another ad's screen.
        if (event.adId.equals(uuid)) {
            onAdClosed();
        }
    }

    @Subscribe
    public void onCreatedEvent(AdScreenCreatedEvent event) {
        if (event.adId.equals(uuid)) {
            ArrayList<WebViewAdRenderer> adRenderers = creteValidCreatives();

            // The event carries the uuid so the activity can tell which ad it belongs to, along
            // with the config and the renderer list.
            EventBus.getDefault().post(new InterstitialViewEvent(uuid, adConfig, adRenderers, view));
            // Only the first renderer's impression URL and ad ID are tracked. With no valid
            // renderers nothing is tracked, but onAdShown still fires.
            if (!adRenderers.isEmpty()) {
                AdResponse adResponse = adRenderers.get(0).adResponse;
                trackView(adResponse.getImpressionUrl());
                onTrackAdShown(new ReporterPayload(adResponse.getAdId(), ""));
            }
            onAdShown();
        }
    }

    @Subscribe
    public void onTrackClickEvent(AdClickEvent event) {
        if (event.adId.equals(uuid)) {
            trackClick(event.adResponse.getClickUrl());
            onTrackAdClicked(new ReporterPayload(event.adResponse.getAdId(), ""));
            onAdClicked();
        }
    }

    @Subscribe
    public void onTrackViewEvent(AdViewEvent event) {
        if (event.adId.equals(uuid)) {
            // Unlike the screen-created path, this reports to the tracker only, without hitting
            // the impression URL or calling onAdShown.
            onTrackAdShown(new ReporterPayload(event.adResponse.getAdId(), ""));
        }
    }

    @Subscribe
    public void onShowFailEvent(AdShowFailedEvent event) {
        if (event.adId.equals(uuid)) {
            // The error message becomes the message of two separate exceptions, one for the
            // tracker and one for the listener.
            onTrackAdShowFailed(new ReporterPayload(event.adResponse.getAdId(), ""), new Exception(event.errorMessage));
            onAdShowFailed(new Exception(event.errorMessage));
        }
    }

    //---------------------------- Show ad -------------------------------

    @Override
    public void showAd(Activity activity) {
        // When canShowAd is false it returns silently, so the caller gets no failure callback from
        // here.
        if (!canShowAd())
            return;
        Intent intent = new Intent(activity, InterstitialAdActivity.class);
        intent.putExtra("ID", uuid);
        safedk_Activity_startActivity(activity, intent);
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        // The fixed string is only logged; it names the Activity.startActivity signature called
        // below.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }
}
