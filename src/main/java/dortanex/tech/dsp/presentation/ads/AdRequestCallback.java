/*
 * Receives the outcome of an ad request and passes it to a CreativeLoadListener. A transport
 * failure becomes onError; a success is cast to AdResponse and checked. If the response fits the
 * requested ad type and carries markup, request metadata is sent first and a WebViewAdRenderer
 * loads the markup in the given activity. Otherwise metadata is still sent, and one error is
 * chosen.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import dortanex.tech.dsp.AdCallback;
import dortanex.tech.dsp.AdError;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.RequestInfo;

public final class AdRequestCallback extends AdCallback {
    final CreativeLoadListener callback;
    final CreativeAd adRequest;
    final String unitId;
    final Activity activity;

    public AdRequestCallback(CreativeAd adRequest, CreativeLoadListener callback, String unitId, Activity activity) {
        this.adRequest = adRequest;
        this.callback = callback;
        this.unitId = unitId;
        this.activity = activity;
    }

    @Override
    public void onFailure(Throwable throwable) {
        callback.onError(unitId, throwable);
    }

    @Override
    public void onSuccess(Object adResponse) {
        onAdResponse((AdResponse) adResponse);
    }

    public void onAdResponse(final AdResponse adResponse) {
        if (adResponse != null) {
            // Uses the id from the response when it has one and falls back to the requested
            // unitId.
            final String resolvedId = adResponse.getId() == null ? unitId : adResponse.getId();
            String adMarkup = adResponse.getMarkup();

            if (adResponse.matchesAdType(adRequest.getAdType()) && adMarkup != null) {
                callback.onRequestInfo(RequestInfo.fromAdResponse(adResponse));
                WebViewAdRenderer adContainer = new WebViewAdRenderer(adResponse, resolvedId);
                adContainer.loadAd(activity, callback);
            } else {
                callback.onRequestInfo(RequestInfo.fromAdResponse(adResponse));
                AdError adError = adResponse.getError();
                // Errors are chosen in this order: the server's own message, then a unit set up
                // for another ad type, then a generic message, for example when the types agree
                // but no markup came back.
                if (adError != null) {
                    callback.onError(resolvedId, new Exception(adError.getMessage()));
                } else if (adRequest.getAdType() != adResponse.getUnitAdType()) {
                    callback.onError(resolvedId, new Exception("Incorrect unitID! UnitID is setup for different ad type."));
                } else {
                    callback.onError(resolvedId, new Exception("Error receiving a response."));
                }
            }
        } else {
            // A null response has no id of its own, so the requested unitId is reported.
            callback.onError(unitId, new Exception("Error receiving a response."));
        }
    }
}
