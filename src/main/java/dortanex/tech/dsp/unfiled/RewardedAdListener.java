package dortanex.tech.dsp.unfiled;

public interface RewardedAdListener extends VideoAdListener {
    void onUserRewarded();
}
