package dortanex.tech;

import android.app.Activity;

/**
 * An ad network in the waterfall. Implementations are found by class name and built through a
 * public no-arg constructor.
 */
public interface MediationAdapter {
    String getShortName();

    String getSdkVersion();

    String getAdapterVersion();

    boolean isInitialized();

    /**
     * Reports its outcome through the listener, not through a return value.
     */
    void initialize(Activity activity, AdapterInitializationParameters params, AdapterInitializationListener listener);

    /**
     * BannerWaterfall sets itself as the tracker right before each banner load.
     */
    void setAnalyticTracker(AnalyticTracker analyticTracker);

    void loadInterstitial(Activity activity, AdapterParameters params, InterstitialAdapterListener listener);

    void loadRewarded(Activity activity, AdapterParameters params, RewardedAdapterListener listener);

    void loadBanner(Activity activity, BannerAdapterParameters params, BannerAdapterListener listener);

    void showInterstitial(Activity activity, AdapterParameters params, InterstitialAdapterListener listener);

    void showRewarded(Activity activity, AdapterParameters params, RewardedAdapterListener listener);

    void showBanner(Activity activity, BannerAdapterParameters params, BannerAdapterListener listener);

    /**
     * Interstitial and rewarded destroy have no default, so every adapter must implement them,
     * unlike destroyBanner.
     */
    void destroyInterstitial();

    void destroyRewarded();

    /**
     * Networks without banners have nothing to destroy.
     */
    default void destroyBanner() {
    }
}
