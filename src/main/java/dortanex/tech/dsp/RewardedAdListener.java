/*
 * VideoAdListener's callbacks, plus one for when the user earns the reward.
 */
package dortanex.tech.dsp;

public interface RewardedAdListener extends VideoAdListener {
    void onUserRewarded();
}
