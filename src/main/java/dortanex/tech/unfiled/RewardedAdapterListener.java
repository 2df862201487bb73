package dortanex.tech.unfiled;

public interface RewardedAdapterListener extends UnfiledAdapterListener {
    void onVideoStarted();

    void onVideoCompleted();

    void onUserRewarded();
}
