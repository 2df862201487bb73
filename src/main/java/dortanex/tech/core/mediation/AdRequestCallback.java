/*
 * OkHttp callback that turns the outcome of an ad request into an analytics event on its
 * waterfall. It then calls markLoaded on that waterfall for both a network failure and any HTTP
 * response.
 */
package dortanex.tech.core.mediation;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import dortanex.tech.AdException;
import dortanex.tech.AnalyticPayload;

public final class AdRequestCallback implements Callback {
    final AbstractWaterfallAd waterfall;

    public AdRequestCallback(AbstractWaterfallAd adClass) {
        waterfall = adClass;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        waterfall.trackEvent("ad_request_failed", new AnalyticPayload(waterfall.getRequestId(), ""), new AdException(2, e.getMessage()).toJSONString());
        waterfall.markLoaded();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Only status 200 counts as registered. Any other status, including other 2xx codes, is
        // tracked as failed, with the response message wrapped in an AdException.
        if (response.code() == 200) {
            waterfall.trackEvent("ad_request_registered", new AnalyticPayload(waterfall.getRequestId(), ""), "");
        } else {
            waterfall.trackEvent("ad_request_failed", new AnalyticPayload(waterfall.getRequestId(), ""), new AdException(2, response.message()).toJSONString());
        }
        response.close();
        waterfall.markLoaded();
    }
}
