package dortanex.tech;

public interface RewardedAdapterListener extends UnfiledAdapterListener {
    void onVideoStarted();

    void onVideoCompleted();

    void onUserRewarded();
}
