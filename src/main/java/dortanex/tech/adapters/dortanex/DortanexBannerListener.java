/*
 * Passes banner SDK callbacks on to a mediation BannerAdapterListener. Load, show, click and
 * impression events carry the adapter's fixed MediationInfo, and failures are turned into
 * AdException through the adapter's mapError.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.BannerAdapterListener;
import dortanex.tech.dsp.BannerListener;
import dortanex.tech.dsp.RequestInfo;

public class DortanexBannerListener implements BannerListener {
    private final BannerAdapterListener listener;

    public DortanexBannerListener(BannerAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdLoaded() {
        listener.onAdLoaded(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onAdShown() {
        listener.onAdShown(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onAdLoadFailed(Throwable cause, RequestInfo requestInfo) {
        listener.onAdLoadFailed(DortanexAdapter.mapError(cause, requestInfo));
    }

    /**
     * The SDK gives no request info for show failures, so the resulting AdException's extra info
     * map is empty.
     */
    @Override
    public void onAdShowFailed(Throwable cause) {
        listener.onAdShowFailed(DortanexAdapter.mapError(cause, null));
    }

    @Override
    public void onAdClicked() {
        // The SDK's onAdClicked becomes the mediation listener's onClicked.
        listener.onClicked(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onAdClosed() {
        // Close events carry no MediationInfo, unlike the other success callbacks.
        listener.onAdClosed();
    }

    @Override
    public void onImpression() {
        listener.onImpression(DortanexAdapter.mapMediationInfo());
    }
}
