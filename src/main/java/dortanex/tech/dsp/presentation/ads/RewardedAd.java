/*
 * Rewarded video ad shown in RewardedAdActivity, which is started with this ad's uuid under the
 * extra "ID". It acts only on bus events whose adId equals that uuid. Screen creation posts the
 * valid renderers in a RewardedViewEvent and records the show. Video start and completion go to
 * the VideoAd callbacks, and completion also rewards the user. Close, click, view and show-failure
 * events map to the same BaseAd calls as for interstitials.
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
import dortanex.tech.dsp.RewardedAdListener;
import dortanex.tech.dsp.presentation.activities.AdViewEvent;
import dortanex.tech.dsp.presentation.activities.AdClosedEvent;
import dortanex.tech.dsp.presentation.activities.RewardedViewEvent;
import dortanex.tech.dsp.presentation.activities.AdClickEvent;
import dortanex.tech.dsp.presentation.activities.AdShowFailedEvent;
import dortanex.tech.dsp.presentation.activities.RewardedAdActivity;
import dortanex.tech.dsp.presentation.activities.AdScreenCreatedEvent;
import dortanex.tech.dsp.presentation.activities.VideoCompletedEvent;
import dortanex.tech.dsp.presentation.activities.VideoStartedEvent;

public class RewardedAd extends VideoAd {

    public RewardedAd(AdConfig config, Activity activity) {
        super(config, activity);

        // A second registration would make EventBus throw, so an instance that is already
        // registered returns early without logging.
        if (EventBus.getDefault().isRegistered(this))
            return;
        EventBus.getDefault().register(this);

        Log.i("dortanex-dsp", "Create new rewarded ad");
    }

    private void onUserRewarded() {
        // The reward is delivered on the stored activity's UI thread, and the cast assumes the
        // listener is a RewardedAdListener.
        if (listener != null)
            activity.get().runOnUiThread(() -> ((RewardedAdListener) listener).onUserRewarded());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_rewarded_ad;
    }

    @Override
    public int getAdType() {
        return 3;
    }

    @Subscribe
    public void onCloseEvent(AdClosedEvent event) {
        // The adId check keeps one ad from reacting to events meant for another ad that is also
        // registered.
        if (event.adId.equals(uuid)) {
            onAdClosed();
        }
    }

    @Subscribe
    public void onCreatedEvent(AdScreenCreatedEvent event) {
        if (event.adId.equals(uuid)) {
            // Renderers are collected when the screen exists and handed to it in the order
            // creteValidCreatives returns them.
            ArrayList<WebViewAdRenderer> adRenderers = creteValidCreatives();

            EventBus.getDefault().post(new RewardedViewEvent(uuid, adConfig, adRenderers, view));
            // Only the first renderer is tracked as the impression. With no valid renderers
            // nothing is tracked, but onAdShown still fires.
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
            // The click URL is hit, then the reporter is told, and then the listener gets
            // onAdClicked.
            trackClick(event.adResponse.getClickUrl());
            onTrackAdClicked(new ReporterPayload(event.adResponse.getAdId(), ""));
            onAdClicked();
        }
    }

    @Subscribe
    public void onTrackViewEvent(AdViewEvent event) {
        if (event.adId.equals(uuid)) {
            // This reports to the tracker only, without hitting the impression URL or calling
            // onAdShown.
            onTrackAdShown(new ReporterPayload(event.adResponse.getAdId(), ""));
        }
    }

    @Subscribe
    public void onShowFailEvent(AdShowFailedEvent event) {
        if (event.adId.equals(uuid)) {
            // The player's error message becomes the show failure, as for interstitials.
            onTrackAdShowFailed(new ReporterPayload(event.adResponse.getAdId(), ""), new Exception(event.errorMessage));
            onAdShowFailed(new Exception(event.errorMessage));
        }
    }

    @Subscribe
    public void onVideoCompletedEvent(VideoCompletedEvent event) {
        if (event.adId.equals(uuid)) {
            // onVideoCompleted is notified before onUserRewarded, and each matching completion
            // event grants a reward. Closing the ad never rewards in this class.
            super.onVideoCompleted();

            onUserRewarded();
        }
    }

    @Subscribe
    public void onVideoStartedEvent(VideoStartedEvent event) {
        // A VideoStartedEvent whose ad id equals this uuid marks the video start.
        if (event.adId.equals(uuid)) {
            super.onVideoStarted();
        }
    }

    //---------------------------- Show ad -------------------------------

    @Override
    public void showAd(Activity activity) {
        // When canShowAd is false it returns silently, with no failure callback.
        if (!canShowAd())
            return;
        Intent intent = new Intent(activity, RewardedAdActivity.class);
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
