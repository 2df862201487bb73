/*
 * Rewarded ad callbacks: load, show and close events as for interstitials, plus video start and
 * completion and the user-rewarded event.
 */
package dortanex.tech.core;

import dortanex.tech.AdException;

public interface RewardedListener extends MediationListener {
    void onRewardedLoaded(AdPayload payload);

    void onRewardedLoadFail(AdPayload payload, AdException error);

    void onRewardedShown(AdPayload payload);

    void onRewardedShowFailed(AdPayload payload, AdException error);

    void onRewardedVideoStarted(AdPayload payload);

    void onRewardedVideoCompleted(AdPayload payload);

    void onRewardedClosed(AdPayload payload);

    void onUserRewarded(AdPayload payload);
}
