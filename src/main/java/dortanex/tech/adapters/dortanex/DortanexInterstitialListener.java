/*
 * Passes interstitial SDK callbacks on to a mediation InterstitialAdapterListener. Load, show and
 * click events carry the adapter's fixed MediationInfo, and failures become AdException through
 * the adapter's mapError.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.InterstitialAdapterListener;
import dortanex.tech.dsp.InterstitialListener;
import dortanex.tech.dsp.RequestInfo;

class DortanexInterstitialListener implements InterstitialListener {
    private final InterstitialAdapterListener listener;

    DortanexInterstitialListener(InterstitialAdapterListener listener) {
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

    @Override
    public void onAdShowFailed(Throwable cause) {
        // Show failures carry no request info, so mapError leaves the extra info map empty.
        listener.onAdShowFailed(DortanexAdapter.mapError(cause, null));
    }

    @Override
    public void onAdClicked() {
        listener.onClicked(DortanexAdapter.mapMediationInfo());
    }

    @Override
    public void onAdClosed() {
        listener.onAdClosed();
    }

    /**
     * Video start and completion events are not forwarded for interstitials; the mediation
     * listener never hears about them.
     */
    @Override
    public void onVideoCompleted() {

    }

    @Override
    public void onVideoStarted() {

    }
}
