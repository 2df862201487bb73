/*
 * Handles the outcome of loading the primary creative for a CreativeAd. On success it stores the
 * renderer, reports the load, and then either marks the ad loaded or requests one extra creative
 * per count in the response, each under a fresh request ID. Request info from onRequestInfo is
 * stored on the ad and later passed along with load failures.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.util.Log;

import dortanex.tech.dsp.AdData;
import dortanex.tech.dsp.ReporterPayload;
import dortanex.tech.dsp.RequestInfo;

public final class AdLoadListenerImpl implements CreativeLoadListener {
    final CreativeAd ad;
    final Activity activity;

    public AdLoadListenerImpl(CreativeAd ad, Activity activity) {
        this.ad = ad;
        this.activity = activity;
    }

    @Override
    public void onCreativeLoaded(WebViewAdRenderer adRenderer) {
        // Slot 0 is kept for the primary renderer; extra creatives are requested with indices
        // starting at 1.
        ad.creatives.put(0, adRenderer);

        ad.onTrackAdLoaded(new ReporterPayload(adRenderer.placementId, adRenderer.adResponse.getRequestId()));

        Log.i(BaseAd.TAG, "Drum | Loaded success 1/" + (adRenderer.adResponse.getCreativeCount() + 1) + " (PRIMARY)");

        // With getCreativeCount() of 2, the log shows "1/3" and the loop requests indices 1 and 2.
        if (adRenderer.adResponse.getCreativeCount() > 0) {
            // Request the additional creatives after the primary one
            for (int i = 1; i < adRenderer.adResponse.getCreativeCount() + 1; i++) {
                String reqID = ad.generateRandomRequestID();

                // Each extra request carries the primary response's request ID as its session and
                // reuses the primary impression URL.
                AdData creativeRequest = ad.createAdRequest(this.activity, adRenderer.adResponse.getRequestId());
                creativeRequest.setImpressionUrl(adRenderer.adResponse.getImpressionUrl());

                this.ad.fetchAd(
                        this.activity,
                        creativeRequest,
                        reqID,
                        new CreativeLoadCallback(this, adRenderer, i, reqID)
                );
            }
        } else {
            // With no extra creatives, the primary alone completes the load, so the ad is marked
            // LOADED right away.
            ad.onAdLoaded();
        }
    }

    @Override
    public void onError(String requestID, Throwable throwable) {
        ad.onTrackAdLoadFailed(new ReporterPayload(requestID, ""), throwable);

        // The request info passed on is whatever onRequestInfo last stored on the ad, which may be
        // null.
        ad.onAdLoadFailed(throwable, ad.requestInfo);
    }

    @Override
    public void onRequestInfo(RequestInfo requestInfo) {
        ad.setRequestInfo(requestInfo);
    }

    @Override
    public void onLoadStart(String requestID) {

    }
}
