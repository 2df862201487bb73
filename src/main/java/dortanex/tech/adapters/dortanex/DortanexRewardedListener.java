/*
 * Passes rewarded SDK callbacks on to a mediation RewardedAdapterListener. Load, show and click
 * events carry the adapter's fixed MediationInfo, failures become AdException through the
 * adapter's mapError, and video and reward events pass straight through.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.RewardedAdapterListener;
import dortanex.tech.dsp.RequestInfo;
import dortanex.tech.dsp.RewardedAdListener;

class DortanexRewardedListener implements RewardedAdListener {
    private final RewardedAdapterListener listener;

    DortanexRewardedListener(RewardedAdapterListener listener) {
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
        // Show failures have no request info, so the AdException's extra info map is empty.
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
     * Unlike the interstitial wrapper, video start, video completion and reward events are
     * forwarded, with no MediationInfo attached.
     */
    @Override
    public void onVideoStarted() {
        listener.onVideoStarted();
    }

    @Override
    public void onVideoCompleted() {
        listener.onVideoCompleted();
    }

    @Override
    public void onUserRewarded() {
        listener.onUserRewarded();
    }
}
