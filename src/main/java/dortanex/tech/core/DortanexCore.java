/*
 * Forwards every static call to AdManager.getInstance(), so all callers share one manager's state.
 * The class holds no state itself and its private constructor blocks instances.
 */
package dortanex.tech.core;

import android.app.Activity;

import dortanex.tech.BannerSettings;
import dortanex.tech.BannerView;

/**
 * Static facade over the process-wide AdManager.
 */
public final class DortanexCore {
    /**
     * Private so the class is used only through its static methods.
     */
    private DortanexCore() {
    }

    public static void initialize(String publisherId, InitializationListener listener) {
        AdManager.getInstance().initialize(publisherId, listener);
    }

    public static void setMetaData(String key, Object value) {
        AdManager.getInstance().setMetaData(key, value);
    }

    /**
     * The manager method is the singular setCustomParam, so each call passes one key and its
     * value.
     */
    public static void setCustomParams(String key, Object value) {
        AdManager.getInstance().setCustomParam(key, value);
    }

    public static boolean isInitialized() {
        return AdManager.getInstance().isInitialized();
    }

    /**
     * Delegates to isPublisherId rather than isInitialized, so the answer concerns one specific
     * publisher ID.
     */
    public static boolean isInitialized(String publisherId) {
        return AdManager.getInstance().isPublisherId(publisherId);
    }

    public static boolean canLoadAd(int adType, String placementId) {
        return AdManager.getInstance().canLoadAd(adType, placementId);
    }

    public static void loadAd(Activity activity, int adType, String placementId) {
        AdManager.getInstance().loadAd(activity, adType, placementId);
    }

    public static void showAd(Activity activity, int adType, String placementId) {
        AdManager.getInstance().showAd(activity, adType, placementId);
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        AdManager.getInstance().setInterstitialListener(listener);
    }

    public static void setRewardedListener(RewardedListener listener) {
        AdManager.getInstance().setRewardedListener(listener);
    }

    public static void setBannerListener(BannerListener listener) {
        AdManager.getInstance().setBannerListener(listener);
    }

    public static void setBannerCustomSettings(BannerSettings settings) {
        AdManager.getInstance().setBannerSettings(settings);
    }

    public static BannerView getBannerView(String placementId) {
        return AdManager.getInstance().getBannerView(placementId);
    }

    public static void enableDebug(boolean debug) {
        AdManager.getInstance().setDebugMode(debug);
    }

    /**
     * Maps to canShowAd, so a loaded ad here means one the manager reports as ready to show.
     */
    public static boolean isAdLoaded(int adType, String placementId) {
        return AdManager.getInstance().canShowAd(adType, placementId);
    }

    public static boolean isAdLoading(int adType, String placementId) {
        return AdManager.getInstance().isAdLoading(adType, placementId);
    }

    public static void setUserConsent(boolean hasConsent) {
        AdManager.getInstance().setUserConsent(hasConsent);
    }

    public static boolean hasUserConsent() {
        return AdManager.getInstance().getUserConsent();
    }

    /**
     * The version comes from the manager's getVersion, the same string InitializationCallback logs
     * on success.
     */
    public static String getSdkVersion() {
        return AdManager.getInstance().getVersion();
    }

    /**
     * Without a placement, every waterfall of the ad type is destroyed; the overload below
     * destroys only one placement's.
     */
    public static void destroyAd(int adType) {
        AdManager.getInstance().destroyAllWaterfalls(adType);
    }

    public static void destroyAd(int adType, String placementId) {
        AdManager.getInstance().destroyWaterfall(adType, placementId);
    }
}
