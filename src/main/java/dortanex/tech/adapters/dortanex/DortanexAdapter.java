/*
 * Connects a mediation layer's MediationAdapter calls to an ad SDK's interstitial, rewarded and
 * banner ad objects. initialize stores the app id from server parameters, isInitialized tests it,
 * and each load call passes it into an AdConfig. Each load builds a new ad object for its format
 * and keeps it in the matching field. It then wires up an analytics reporter, a consent flag and a
 * listener wrapper, and starts loading. The show calls act on that stored object and report an
 * AdException when it is missing; the destroy calls release it and clear the field. The static
 * mapError and mapMediationInfo are shared with the listener wrappers, which use them to turn SDK
 * callbacks into mediation events.
 */
package dortanex.tech.adapters.dortanex;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import dortanex.tech.AdException;
import dortanex.tech.AdapterInitializationListener;
import dortanex.tech.AdapterInitializationParameters;
import dortanex.tech.AdapterParameters;
import dortanex.tech.AnalyticPayload;
import dortanex.tech.AnalyticTracker;
import dortanex.tech.BannerAdapterListener;
import dortanex.tech.BannerAdapterParameters;
import dortanex.tech.BannerSettings;
import dortanex.tech.BannerView;
import dortanex.tech.InterstitialAdapterListener;
import dortanex.tech.MediationAdapter;
import dortanex.tech.MediationInfo;
import dortanex.tech.RewardedAdapterListener;
import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.RequestInfo;
import dortanex.tech.dsp.presentation.ads.BannerAd;
import dortanex.tech.dsp.presentation.ads.InterstitialAd;
import dortanex.tech.dsp.presentation.ads.RewardedAd;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;

public class DortanexAdapter implements MediationAdapter {
    /**
     * Each load call replaces the field for its format; the show and destroy methods for that
     * format act on whatever it holds at the time.
     */
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private BannerAd bannerAd;
    /**
     * Set only by initialize. Null means not initialized, and it is the first argument of every
     * AdConfig.
     */
    private String publisherId;
    /**
     * Stays null until setAnalyticTracker is called. The show failure paths check for null, but
     * the load paths hand it as it is to AnalyticListener.
     */
    private AnalyticTracker analyticTracker;

    @Override
    public String getShortName() {
        return "core";
    }

    @Override
    public String getSdkVersion() {
        return "1.7.0";
    }

    @Override
    public String getAdapterVersion() {
        return "1.7.0";
    }

    @Override
    public boolean isInitialized() {
        // True once initialize stored a non-null app_id. If the server parameters lack that key,
        // this stays false even though initialize reported it had finished.
        return publisherId != null;
    }

    @Override
    public void initialize(
            final Activity activity,
            AdapterInitializationParameters params,
            final AdapterInitializationListener adapterInitializationListener
    ) {
        // Initialization is synchronous and makes no SDK call: the listener is told it has
        // finished before this method returns.
        publisherId = (String) params.getServerParameters().get("app_id");
        adapterInitializationListener.onInitializationFinished();
    }

    @Override
    public void setAnalyticTracker(AnalyticTracker analyticTracker) {
        this.analyticTracker = analyticTracker;
    }

    @Override
    public void loadInterstitial(
            Activity activity,
            AdapterParameters params,
            final InterstitialAdapterListener adapterListener
    ) {
        String adUnitId = params.getAdUnitId();
        // A missing PUBLISHER_URL or CABINET becomes an empty string below, while a missing LOCALE
        // is passed on as null.
        String publisherUrl = (String) params.getServerParameters().get("PUBLISHER_URL");
        String cabinet = (String) params.getServerParameters().get("CABINET");
        String locale = (String) params.getServerParameters().get("LOCALE");
        // Arguments in order are the app id, the unit id, the publisher URL, the cabinet, the
        // fixed platform "android", the debug flag and the locale.
        AdConfig adConfig = new AdConfig(
                publisherId,
                adUnitId,
                publisherUrl == null ? "" : publisherUrl,
                cabinet != null ? cabinet : "",
                "android",
                params.isDebugMode(),
                locale
        );
        interstitialAd = new InterstitialAd(adConfig, activity);
        // The reporter, consent flag and listener are all set before loadAd, so callbacks raised
        // during loading already reach them.
        interstitialAd.setAnalyticReporter(new AnalyticListener(analyticTracker));
        interstitialAd.setHasConsent(params.hasUserConsent());
        interstitialAd.setListener(new DortanexInterstitialListener(adapterListener));
        interstitialAd.loadAd(activity);
    }

    @Override
    public void loadRewarded(
            Activity activity,
            AdapterParameters params,
            final RewardedAdapterListener adapterListener
    ) {
        String adUnitId = params.getAdUnitId();
        String publisherUrl = (String) params.getServerParameters().get("PUBLISHER_URL");
        String cabinet = (String) params.getServerParameters().get("CABINET");
        String locale = (String) params.getServerParameters().get("LOCALE");
        AdConfig adConfig = new AdConfig(
                publisherId,
                adUnitId,
                publisherUrl == null ? "" : publisherUrl,
                cabinet != null ? cabinet : "",
                "android",
                params.isDebugMode(),
                locale
        );
        // Built the same way as the interstitial, with the rewarded listener wrapper in place of
        // the interstitial one.
        rewardedAd = new RewardedAd(adConfig, activity);
        rewardedAd.setAnalyticReporter(new AnalyticListener(analyticTracker));
        rewardedAd.setHasConsent(params.hasUserConsent());
        rewardedAd.setListener(new DortanexRewardedListener(adapterListener));
        rewardedAd.loadAd(activity);
    }

    @Override
    public void loadBanner(
            Activity activity,
            BannerAdapterParameters params,
            final BannerAdapterListener adapterListener
    ) {
        String adUnitId = params.getAdUnitId();
        String publisherUrl = (String) params.getServerParameters().get("PUBLISHER_URL");
        String cabinet = (String) params.getServerParameters().get("CABINET");
        String locale = (String) params.getServerParameters().get("LOCALE");
        AdConfig adConfig = new AdConfig(
                publisherId,
                adUnitId,
                publisherUrl == null ? "" : publisherUrl,
                cabinet != null ? cabinet : "",
                "android",
                params.isDebugMode(),
                locale
        );
        bannerAd = new BannerAd(adConfig, activity);
        bannerAd.setAnalyticReporter(new AnalyticListener(analyticTracker));
        bannerAd.setHasConsent(params.hasUserConsent());
        // Only the close-button flag is copied from the mediation settings into a new
        // BannerSettings. getBannerSettings must return non-null, or this line throws.
        BannerSettings mediationSettings = params.getBannerSettings();
        BannerSettings settings = new BannerSettings.Builder()
                .setShowCloseButton(mediationSettings.isShowCloseButton())
                .build();
        bannerAd.setBannerSettings(settings);
        bannerAd.setListener(new DortanexBannerListener(adapterListener));
        bannerAd.loadAd(activity);
    }

    @Override
    public void showInterstitial(
            Activity activity,
            AdapterParameters params,
            final InterstitialAdapterListener adapterListener
    ) {
        // Showing before any load, or after destroyInterstitial, reports code 1 to the tracker if
        // one is set and to the listener, then returns without touching the SDK.
        if (interstitialAd == null) {
            AdException adException = new AdException(1);

            if (analyticTracker != null) {
                AnalyticPayload analyticPayload = new AnalyticPayload();
                analyticTracker.onTrackAdShowFailed(analyticPayload, adException);
            }

            adapterListener.onAdShowFailed(adException);

            return;
        }

        // The listener is replaced so that show-time callbacks go to the listener given to this
        // call rather than the one given at load.
        interstitialAd.setListener(new DortanexInterstitialListener(adapterListener));
        interstitialAd.showAd(activity);
    }

    @Override
    public void showRewarded(
            Activity activity,
            AdapterParameters params,
            final RewardedAdapterListener adapterListener
    ) {
        if (rewardedAd == null) {
            AdException adException = new AdException(1);

            if (analyticTracker != null) {
                AnalyticPayload analyticPayload = new AnalyticPayload();
                analyticTracker.onTrackAdShowFailed(analyticPayload, adException);
            }

            adapterListener.onAdShowFailed(adException);

            return;
        }

        rewardedAd.setListener(new DortanexRewardedListener(adapterListener));
        rewardedAd.showAd(activity);
    }

    @Override
    public void showBanner(
            Activity activity,
            BannerAdapterParameters params,
            BannerAdapterListener adapterListener
    ) {
        BannerView bannerView = params.getBannerView();
        // A banner show also fails when the host supplies no container view to put the ad into.
        if (bannerAd == null || bannerView == null) {
            AdException adException = new AdException(1);

            if (analyticTracker != null) {
                AnalyticPayload analyticPayload = new AnalyticPayload();
                analyticTracker.onTrackAdShowFailed(analyticPayload, adException);
            }

            adapterListener.onAdShowFailed(adException);
            return;
        }

        // The ad's view is fetched on the calling thread. Setting the listener, showing, and
        // attaching the view to the host container run in that order inside runOnUiThread.
        DortanexBannerView adBannerView = bannerAd.getBannerView();
        activity.runOnUiThread(() -> {
            bannerAd.setListener(new DortanexBannerListener(adapterListener));
            bannerAd.showAd(activity);
            bannerView.addView(adBannerView);
        });
    }

    @Override
    public void destroyInterstitial() {
        // Nothing happens when no interstitial is held. Clearing the field makes a later
        // showInterstitial fail with code 1.
        if (interstitialAd != null) {
            interstitialAd.destroyAd();
            interstitialAd = null;
        }
    }

    @Override
    public void destroyRewarded() {
        if (rewardedAd != null) {
            rewardedAd.destroyAd();
            rewardedAd = null;
        }
    }

    @Override
    public void destroyBanner() {
        // The interface's default destroyBanner runs before this class's own teardown.
        MediationAdapter.super.destroyBanner();
        if (bannerAd != null) {
            // Detaching and destroying are posted to the main looper so the view is removed on the
            // UI thread. As a result, bannerAd is cleared only after this method has returned, and
            // only if no new banner was loaded in between: the post tears down the banner it was
            // made for.
            final BannerAd destroyed = bannerAd;
            new Handler(Looper.getMainLooper()).post(() -> {
                DortanexBannerView bannerView = destroyed.getBannerView();
                if (bannerView != null) {
                    // The cast expects the parent to be the BannerView container that showBanner
                    // attached the view to.
                    BannerView parent = (BannerView) bannerView.getParent();
                    if (parent != null) {
                        parent.removeView(bannerView);
                    }
                }

                destroyed.destroyAd();
                if (bannerAd == destroyed) bannerAd = null;
            });
        }
    }

    /**
     * Every callback gets the same MediationInfo: currency "RUB" and the adapter name, with the
     * other fields null.
     */
    static MediationInfo mapMediationInfo() {
        return new MediationInfo(null, null, "RUB", null, "DortanexAdapter");
    }

    /**
     * Message substrings are checked in a fixed order and the first match wins. For example,
     * "Error receiving a response. The request timed out." yields code 3. "Error receiving a
     * response." on its own falls through to code 1, which carries the raw message. A null message
     * yields code 1 with placeholder text.
     */
    public static AdException mapError(Throwable throwable, RequestInfo requestInfo) {
        String message = throwable.getMessage();

        if (message == null) {
            return new AdException(
                    1,
                    "Not error description",
                    mapExtInfo(requestInfo)
            );
        }

        // An invalid application id and a unit id set up for another ad type both map to code 6,
        // with no message text.
        if (message.contains("Invalid application id")) {
            return new AdException(
                    6,
                    mapExtInfo(requestInfo)
            );
        }

        if (message.contains("Incorrect unitID! UnitID is setup for different ad type.")) {
            return new AdException(
                    6,
                    mapExtInfo(requestInfo)
            );
        }

        // Code 3 needs both phrases in the message; either one alone falls through to the later
        // checks.
        if (message.contains("Error receiving a response.")) {
            if (message.contains("The request timed out.")) {
                return new AdException(
                        3,
                        mapExtInfo(requestInfo)
                );
            }
        }

        // This check follows the timeout check, so a message containing the timeout phrases and
        // "No content" maps to 3, not 4.
        if (message.contains("No content")) {
            return new AdException(
                    4,
                    mapExtInfo(requestInfo)
            );
        }

        return new AdException(
                1,
                message,
                mapExtInfo(requestInfo)
        );
    }

    /**
     * Show failures pass null here, which yields an empty map. Otherwise fifteen fixed keys are
     * filled from the matching RequestInfo getters, whatever values those return.
     */
    private static HashMap<String, Object> mapExtInfo(RequestInfo requestInfo) {
        HashMap<String, Object> extInfo = new HashMap<>();

        if (requestInfo != null) {
            extInfo.put("requestID", requestInfo.getRequestID());
            extInfo.put("drumRequestID", requestInfo.getDrumRequestID());
            extInfo.put("ironSourceAppID", requestInfo.getIronSourceAppID());
            extInfo.put("ironSourceInterstitialPlacementID", requestInfo.getIronSourceInterstitialPlacementID());
            extInfo.put("ironSourceRewardedPlacementID", requestInfo.getIronSourceRewardedPlacementID());
            extInfo.put("yandexInterstitialUnitID", requestInfo.getYandexInterstitialUnitID());
            extInfo.put("yandexRewardedUnitID", requestInfo.getYandexRewardedUnitID());
            extInfo.put("mintegralAppID", requestInfo.getMintegralAppID());
            extInfo.put("mintegralApiKey", requestInfo.getMintegralApiKey());
            extInfo.put("mintegralInterstitialPlacementID", requestInfo.getMintegralInterstitialPlacementID());
            extInfo.put("mintegralInterstitialUnitID", requestInfo.getMintegralInterstitialUnitID());
            extInfo.put("mintegralRewardedPlacementID", requestInfo.getMintegralRewardedPlacementID());
            extInfo.put("mintegralRewardedUnitID", requestInfo.getMintegralRewardedUnitID());
            extInfo.put("appnextInterstitialUnitID", requestInfo.getAppnextInterstitialUnitID());
            extInfo.put("appnextRewardedUnitID", requestInfo.getAppnextRewardedUnitID());
        }

        return extInfo;
    }
}
