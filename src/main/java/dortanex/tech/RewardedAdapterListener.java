/*
 * Rewarded callbacks add video start, video completion and the reward grant to the common ones.
 */
package dortanex.tech;

public interface RewardedAdapterListener extends AdapterListener {
    void onVideoStarted();

    void onVideoCompleted();

    void onUserRewarded();
}
