package dortanex.tech.madex;

import android.app.Activity;

import dortanex.tech.BannerSettings;
import dortanex.tech.BannerView;
import dortanex.tech.core.BannerListener;
import dortanex.tech.core.DortanexCore;
import dortanex.tech.core.InitializationListener;
import dortanex.tech.core.InterstitialListener;
import dortanex.tech.core.RewardedListener;

/**
 * Madex SDK entry point
 */
public class Madex {

    /**
     * Interstitial ad
     */
    public static final int INTERSTITIAL = 0x1;
    /**
     * Banner ad
     */
    public static final int BANNER = 0x2;
    /**
     * Rewarded ad
     */
    public static final int REWARDED = 0x3;

    /**
     * Initialize Madex SDK with application id
     *
     * @param appKey - SSP application key
     */
    public static void initialize(String appKey, InitializationListener appStateListener) {
        // These three custom params are set on every call, always before the core initializes and
        // after any custom params the caller set earlier. The adapter copies its server params
        // first and relies on this order.
        DortanexCore.setCustomParams("PUBLISHER_URL", "https://madex.world");
        DortanexCore.setCustomParams("CABINET", "Madex");
        DortanexCore.setCustomParams("LOCALE", "en");
        // The listener is passed to the core unchanged, and success or failure is reported through
        // it.
        DortanexCore.initialize(appKey, appStateListener);
    }

    /**
     * Set metadata options
     *
     * @param key   - metadata key
     * @param value - metadata object
     */
    public static void setMetaData(String key, Object value) {
        DortanexCore.setMetaData(key, value);
    }

    /**
     * Set custom params
     *
     * @param key   - param key
     * @param value - param value
     */
    public static void setCustomParams(String key, Object value) {
        DortanexCore.setCustomParams(key, value);
    }

    /**
     * Check if SDK is initialized
     */
    public static boolean isInitialized() {
        // This does not look at which key was used; the overload below checks against a given key.
        return DortanexCore.isInitialized();
    }

    /**
     * Check if SDK is initialized with this application key
     *
     * @param appKey - SSP application key
     */
    public static boolean isInitialized(String appKey) {
        // The adapter uses this form so that it skips a second initialization only when the same
        // key is already active.
        return DortanexCore.isInitialized(appKey);
    }

    /**
     * Check if ad is able to load
     *
     * @param adType - ad type: Madex.BANNER, Madex.INTERSTITIAL or Madex.REWARDED
     * @param placementId - ad placement id
     * @return true if able to load
     */

    public static boolean canLoadAd(int adType, String placementId) {
        // adType takes INTERSTITIAL (1), BANNER (2) or REWARDED (3). This call and the other ad
        // calls below pass it to the core unchanged.
        return DortanexCore.canLoadAd(adType, placementId);
    }

    /**
     * Load an ad
     *
     * @param activity - current activity
     * @param adType - ad type: Madex.BANNER, Madex.INTERSTITIAL or Madex.REWARDED
     * @param placementId - ad placement id
     */
    public static void loadAd(Activity activity, int adType, String placementId) {
        DortanexCore.loadAd(activity, adType, placementId);
    }

    /**
     * Set callback interstitial ad listener
     *
     * @param listener - InterstitialListener
     */
    public static void setInterstitialListener(InterstitialListener listener) {
        // The adapter sets this again before each load and each show, so callbacks go to the most
        // recent request's listener.
        DortanexCore.setInterstitialListener(listener);
    }

    /**
     * Set callback rewarded ad listener
     *
     * @param listener - RewardedListener
     */
    public static void setRewardedListener(RewardedListener listener) {
        DortanexCore.setRewardedListener(listener);
    }

    /**
     * Set callback banner ad listener
     *
     * @param listener - BannerListener
     */
    public static void setBannerListener(BannerListener listener) {
        DortanexCore.setBannerListener(listener);
    }

    /**
     * Set banner additional parameters
     *
     * @param settings - BannerSettings
     */
    public static void setBannerCustomSettings(BannerSettings settings) {
        DortanexCore.setBannerCustomSettings(settings);
    }

    /**
     * Return BannerView by placement id
     *
     * @param placementId - banner ad placement id
     * @return BannerView
     */
    public static BannerView getBannerView(String placementId) {
        return DortanexCore.getBannerView(placementId);
    }

    /**
     * Show or hide SDK logs
     *
     * @param debug - true or false
     */
    public static void enableDebug(boolean debug) {
        DortanexCore.enableDebug(debug);
    }

    /**
     * Check if ad is available for usage
     *
     * @param adType - ad type: Madex.BANNER, Madex.INTERSTITIAL or Madex.REWARDED
     * @param placementId - ad placement id
     * @return true if ad is available
     */
    public static boolean isAdLoaded(int adType, String placementId) {
        return DortanexCore.isAdLoaded(adType, placementId);
    }

    /**
     * Check if ad is loading at a moment
     *
     * @param adType      - ad type: Madex.BANNER, Madex.INTERSTITIAL or Madex.REWARDED
     * @param placementId - ad placement id
     * @return true if ad state is loading
     */
    public static boolean isAdLoading(int adType, String placementId) {
        return DortanexCore.isAdLoading(adType, placementId);
    }

    /**
     * Show ad
     *
     * @param activity - current activity
     * @param adType - ad type: Madex.BANNER, Madex.INTERSTITIAL or Madex.REWARDED
     * @param placementId - ad placement id
     */
    public static void showAd(Activity activity, int adType, String placementId) {
        // Call this only after isAdLoaded reports true for the same type and placement, as the
        // adapter does before showing.
        DortanexCore.showAd(activity, adType, placementId);
    }

    /**
     * Set here user consent
     *
     * @param hasConsent - true if the user gave consent
     */
    public static void setUserConsent(boolean hasConsent) {
        DortanexCore.setUserConsent(hasConsent);
    }

    /**
     * Read user consent
     *
     * @return consent
     */
    public static boolean hasUserConsent() {
        return DortanexCore.hasUserConsent();
    }

    /**
     * Read sdk version
     *
     * @return sdk version
     */
    public static String getSdkVersion() {
        return DortanexCore.getSdkVersion();
    }

    /**
     * Destroy ad by type
     *
     * @param adType - ad type: Madex.BANNER, Madex.INTERSTITIAL or Madex.REWARDED
     */
    public static void destroyAd(int adType) {
        // This overload takes only the type. Use the two-argument form to target a single
        // placement.
        DortanexCore.destroyAd(adType);
    }

    /**
     * Destroy ad by type and placement id
     *
     * @param adType - ad type: Madex.BANNER, Madex.INTERSTITIAL or Madex.REWARDED
     * @param placementId - ad placement id
     */
    public static void destroyAd(int adType, String placementId) {
        DortanexCore.destroyAd(adType, placementId);
    }
}
