/*
 * Turns the result of a banner ad request into either a configured banner view or a load failure
 * on the owning BannerAd. When the response matches the ad's type and carries markup, a banner
 * view is obtained, configured from the ad's settings and stored on the ad before the loaded
 * tracking and notification fire. Every failure path reports tracking first and then calls
 * onAdLoadFailed with the ad's request info.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import dortanex.tech.dsp.AdCallback;
import dortanex.tech.dsp.AdError;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.ReporterPayload;
import dortanex.tech.dsp.RequestInfo;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;

public final class BannerLoadCallback extends AdCallback {
    final BannerAd ad;
    final String requestId;
    final Activity activity;

    public BannerLoadCallback(BannerAd ad, String requestId, Activity activity) {
        this.ad = ad;
        this.requestId = requestId;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        onAdResponse((AdResponse) result);
    }

    public void onAdResponse(AdResponse adResponse) {
        // Placement id from the response, or the one given on creation
        final String placementId = (adResponse.getAdUnitId()==null) ? requestId : adResponse.getAdUnitId();

        String htmlData = adResponse.getMarkup();
        // Request info is set before any branch runs, so every failure call below passes the
        // updated requestInfo.
        ad.setRequestInfo(RequestInfo.fromAdResponse(adResponse));

        boolean isBanner = adResponse.matchesAdType(ad.getAdType());
        // A type match alone is not enough, because a matching response without markup falls into
        // the error branch.
        if (isBanner && htmlData != null) {
            DortanexBannerView dortanexBannerView = ad.getOrCreateBannerView(activity);
            if (dortanexBannerView == null) {
                Exception nullBanner = new Exception("bannerView == null");
                ad.onTrackAdLoadFailed(new ReporterPayload(placementId), nullBanner);
                ad.onAdLoadFailed(nullBanner, ad.requestInfo);
                return;
            }

            dortanexBannerView.setBannerSettings(ad.bannerSettings);
            dortanexBannerView.setAdConfig(ad.adConfig);
            dortanexBannerView.setAdResponse(adResponse);
            dortanexBannerView.setUuid(ad.uuid);
            // The view is stored on the ad before onAdLoaded, so loaded listeners can reach it.
            ad.bannerView = dortanexBannerView;
            ad.onTrackAdLoaded(new ReporterPayload(placementId));
            ad.onAdLoaded();
        } else {
            AdError error = adResponse.getError();
            if (error != null) {
                Exception nullError = new Exception(error.getMessage());
                ad.onTrackAdLoadFailed(new ReporterPayload(placementId), nullError);
                ad.onAdLoadFailed(nullError, ad.requestInfo);
            } else {
                // With no error object, a type mismatch between the ad and the unit is reported
                // apart from a generic invalid response.
                if (ad.getAdType() != adResponse.getUnitAdType()) {
                    Exception nullBanner = new Exception("Incorrect unitID! UnitID is setup for different ad type.");
                    ad.onTrackAdLoadFailed(new ReporterPayload(placementId), nullBanner);
                    ad.onAdLoadFailed(nullBanner, ad.requestInfo);
                } else {
                    Exception nullInvalidResponse = new Exception("Error receiving a response.");
                    ad.onTrackAdLoadFailed(new ReporterPayload(placementId), nullInvalidResponse);
                    ad.onAdLoadFailed(nullInvalidResponse, ad.requestInfo);
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        super.onFailure(throwable);
        // Transport failures track under requestId, because no response is available to supply a
        // placement id.
        ad.onTrackAdLoadFailed(new ReporterPayload(requestId), throwable);
        ad.onAdLoadFailed(throwable, ad.requestInfo);
    }
}
