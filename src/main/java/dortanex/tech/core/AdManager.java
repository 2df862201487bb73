/*
 * Keeps one shared coordinator that maps placement IDs to interstitial, banner and rewarded
 * waterfalls, one map per type, and routes load, show, destroy and state queries to them by an
 * integer ad type. Initialization sends an HTTP GET through OkHttp and hands the response to
 * InitializationCallback, which can store the publisher ID through assignPublisherId. Until then
 * isInitialized is false and canLoadAd refuses every request. Before each load, a waterfall gets a
 * fresh parameter map, the current listener, consent, metadata and debug flag. Settings changed
 * later only reach a waterfall on its next load.
 */
package dortanex.tech.core;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import dortanex.tech.AdException;
import dortanex.tech.BannerSettings;
import dortanex.tech.BannerView;
import dortanex.tech.analytics.UnexpectedErrorService;
import dortanex.tech.core.mediation.AbstractWaterfallAd;
import dortanex.tech.core.mediation.BannerWaterfall;
import dortanex.tech.core.mediation.InterstitialWaterfall;
import dortanex.tech.core.mediation.RewardedWaterfall;

public final class AdManager {

    /**
     * Created lazily by getInstance. The constructor is public too, so separate instances with
     * their own maps and listeners can also exist.
     */
    private static AdManager instance;

    private static final String TAG = "dortanex-core";
    /**
     * Keyed by placement ID. Entries are added by the getOrCreate helpers on the first loadAd for
     * that ID and removed only by destroyWaterfall or destroyAllWaterfalls.
     */
    private final HashMap<String, InterstitialWaterfall> interstitialWaterfalls;
    private final HashMap<String, RewardedWaterfall> rewardedWaterfalls;
    private final HashMap<String, BannerWaterfall> bannerWaterfalls;
    /**
     * Copied into every client parameter map by buildParams after the publisher ID and unit key. A
     * custom param with the same name as either of those keys therefore replaces it. The "CABINET"
     * entry is also passed to UnexpectedErrorService.
     */
    private final HashMap<String, Object> customParams;
    /**
     * Handed to each waterfall as mediation params on every load through configureWaterfall.
     */
    private final HashMap<String, Object> metaData;

    /**
     * Stays null until the initialization callback stores it. isInitialized, isPublisherId,
     * buildParams and the repeat check in initialize all read it.
     */
    private String publisherId;
    private boolean userConsent;
    private boolean debugMode;

    private InterstitialListener interstitialListener;
    private BannerListener bannerListener;
    private RewardedListener rewardedListener;
    private BannerSettings bannerSettings;

    /**
     * Starts with empty maps, default listeners that are used until the app sets its own, consent
     * and debug off, and banner settings from an empty builder.
     */
    public AdManager() {
        interstitialWaterfalls = new HashMap<>();
        rewardedWaterfalls = new HashMap<>();
        bannerWaterfalls = new HashMap<>();

        customParams = new HashMap<>();
        metaData = new HashMap<>();

        interstitialListener = new DefaultInterstitialListener();
        rewardedListener = new DefaultRewardedListener();
        bannerListener = new DefaultBannerListener();

        userConsent = false;
        debugMode = false;

        bannerSettings = BannerSettings.builder().build();
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public String getVersion() {
        return "1.7.0";
    }

    /**
     * Only stores the flag. Waterfalls receive it through configureWaterfall at their next load,
     * so ones already loading keep the old value.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        Log.i(TAG, "Debug mode enabled — " + debugMode);
    }


    private InterstitialWaterfall getInterstitialWaterfall(String placementID) {
        // Returns null for an unknown ID. showAd, destroyWaterfall and the can/is checks treat
        // that null as "no waterfall for this placement".
        if (interstitialWaterfalls.containsKey(placementID)) {
            Log.i(TAG, "Got existed interstitial watefall with ID " + placementID);
            return interstitialWaterfalls.get(placementID);
        } else {
            Log.i(TAG, "Can not find interstitial waterfall with ID " + placementID);
            return null;
        }
    }

    private InterstitialWaterfall getOrCreateInterstitialWaterfall(String placementID) {
        // Creates the waterfall on first use, so loadAd never receives null. requireNonNull
        // asserts that the lookup right after creation finds the new entry.
        if (interstitialWaterfalls.containsKey(placementID)) {
            Log.i(TAG, "Interstitial waterfall with ID " + placementID + " is already created.");
            return Objects.requireNonNull(getInterstitialWaterfall(placementID));
        } else {
            createInterstitialWaterfall(placementID);
            return Objects.requireNonNull(getInterstitialWaterfall(placementID));
        }
    }

    private void createInterstitialWaterfall(String placementID) {
        // A second create for the same ID would replace the existing waterfall without destroying
        // it. Only getOrCreateInterstitialWaterfall calls this, and only after a miss.
        interstitialWaterfalls.put(placementID, new InterstitialWaterfall(placementID));
        Log.i(TAG, "Created new interstitial waterfall with ID " + placementID);
    }

    /**
     * Only drops the map entry. destroyWaterfall calls destroyAd on the waterfall before calling
     * this.
     */
    private void destroyInterstitialWaterfall(String placementID) {
        interstitialWaterfalls.remove(placementID);
        Log.i(TAG, "Destroyed interstitial waterfall with ID " + placementID);
    }

    /**
     * REWARDED
     */

    private RewardedWaterfall getRewardedWaterfall(String placementID) {
        // Same lookup as for interstitials, against the rewarded map. It returns null when the ID
        // is unknown.
        if (rewardedWaterfalls.containsKey(placementID)) {
            Log.i(TAG, "Got existed rewarded watefall with ID " + placementID);
            return rewardedWaterfalls.get(placementID);
        } else {
            Log.i(TAG, "Can not find rewarded waterfall with ID " + placementID);
            return null;
        }
    }

    private RewardedWaterfall getOrCreateRewardedWaterfall(String placementID) {
        // Guarantees loadAd a non-null rewarded waterfall by creating one on the first miss.
        if (rewardedWaterfalls.containsKey(placementID)) {
            Log.i(TAG, "Rewarded waterfall with ID " + placementID + " is already created.");
            return Objects.requireNonNull(getRewardedWaterfall(placementID));
        } else {
            createRewardedWaterfall(placementID);
            return Objects.requireNonNull(getRewardedWaterfall(placementID));
        }
    }

    private void createRewardedWaterfall(String placementID) {
        rewardedWaterfalls.put(placementID, new RewardedWaterfall(placementID));
        Log.i(TAG, "Created new rewarded waterfall with ID " + placementID);
    }

    private void destroyRewardedWaterfall(String placementID) {
        // Removes the entry only. The caller is expected to have called destroyAd first.
        rewardedWaterfalls.remove(placementID);
        Log.i(TAG, "Destroyed rewarded waterfall with ID " + placementID);
    }

    /**
     * BANNER
     */
    private BannerWaterfall getBannerWaterfall(String placementID) {
        // Banner lookup. getBannerView and showAd rely on the null result for unknown IDs.
        if (bannerWaterfalls.containsKey(placementID)) {
            Log.i(TAG, "Got existed banner watefall with ID " + placementID);
            return bannerWaterfalls.get(placementID);
        } else {
            Log.i(TAG, "Can not find banner waterfall with ID " + placementID);
            return null;
        }
    }

    private BannerWaterfall getOrCreateBannerWaterfall(String placementID) {
        // Creates the banner waterfall on first load, as the other types do.
        if (bannerWaterfalls.containsKey(placementID)) {
            Log.i(TAG, "Banner waterfall with ID " + placementID + " is already created.");
            return Objects.requireNonNull(getBannerWaterfall(placementID));
        } else {
            createBannerWaterfall(placementID);
            return Objects.requireNonNull(getBannerWaterfall(placementID));
        }
    }

    private void createBannerWaterfall(String placementID) {
        bannerWaterfalls.put(placementID, new BannerWaterfall(placementID));
        Log.i(TAG, "Created new banner waterfall with ID " + placementID);
    }

    private void destroyBannerWaterfall(String placementID) {
        bannerWaterfalls.remove(placementID);
        Log.i(TAG, "Destroyed banner waterfall with ID " + placementID);
    }

    /**
     * Returns null when no banner waterfall exists for the ID, that is, before the first banner
     * loadAd or after it was destroyed. Otherwise it delegates to the waterfall's own view.
     */
    public BannerView getBannerView(String placementID) {
        BannerWaterfall adapter = getBannerWaterfall(placementID);
        if (adapter == null) {
            return null;
        } else {
            return adapter.getBannerView();
        }
    }

    public void initialize(String publisherId, final InitializationListener listener) {
        // A non-empty ID equal to the stored one means an earlier initialization succeeded, so the
        // listener gets success at once and no request is sent. A different non-empty ID goes to
        // the request branch even when the manager is already initialized.
        if (!publisherId.isEmpty() && publisherId.equals(this.publisherId)) {
            Log.i(TAG, "SDK already initialized (" + getVersion() + ")");
            listener.onInitializeSuccess();
        } else if (publisherId.isEmpty()) {
            Log.e(TAG, "SDK not initialized. You must set publisherID from your account.");
            listener.onInitializeFailed(new AdException(10, "SDK not initialized. You must set publisherID from your account."));
        } else {
            // The request address is a Base64 constant decoded into bytes, turned into a string
            // with the platform default charset, and extended with the versions path.
            byte[] data = Base64.decode("aHR0cHM6Ly9zZGthcGkuc3NwbmV0LnRlY2g=", Base64.DEFAULT);
            String url = new String(data).concat("/api/versions2.json");
            // A new client is built for each initialize call.
            OkHttpClient httpClient = createHttpClient();
            Request request = new Request.Builder().url(url).get().build();
            // Error reporting starts with the ID being tried, before the request outcome is known.
            // The CABINET param is null unless setCustomParam stored it earlier, and the cast
            // fails if a non-String value was stored.
            UnexpectedErrorService
                    .getInstance()
                    .initialize(publisherId, (String) customParams.get("CABINET"));
            // enqueue runs the request off the calling thread. Success or failure is reported to
            // the listener from InitializationCallback, not from this method, and the ID is stored
            // only there.
            httpClient.newCall(request).enqueue(new InitializationCallback(this, listener, publisherId));
        }
    }

    /**
     * LISTENERS
     */

    public void setInterstitialListener(InterstitialListener listener) {
        // Waterfalls pick up listeners only during loadAd. A listener set after a load reaches
        // that waterfall at its next successful loadAd.
        Log.i(TAG, "Setted interstitial listener");
        this.interstitialListener = listener;
    }

    public void setBannerListener(BannerListener bannerListener) {
        Log.i(TAG, "Setted banner listener");
        this.bannerListener = bannerListener;
    }

    public void setRewardedListener(RewardedListener rewardedListener) {
        Log.i(TAG, "Setted rewarded listener");
        this.rewardedListener = rewardedListener;
    }


    /**
     * LOAD, SHOW AD, DESTROY WATERFALLS AND ADS
     */

    // Ad types: 1 - interstitial, 2 - banner, 3 - rewarded
    public void loadAd(Activity activity, int adType, String placementID) {
        // Runs before the type switch, so it also runs for an unknown ad type, which then does
        // nothing. publisherId may still be null here. loadAd does not check isInitialized; that
        // check is left to canLoadAd.
        UnexpectedErrorService
                .getInstance()
                .initialize(activity, publisherId, (String) customParams.get("CABINET"));
        switch (adType) {
            case 1:
                Log.i(TAG, "Prepare to load ad from interstitial waterfall with ID " + placementID);
                // The waterfall is created even when loading is then refused, so the placement
                // stays in the map from its first loadAd.
                AbstractWaterfallAd waterfallAd = getOrCreateInterstitialWaterfall(placementID);
                // A waterfall that is not ready is left untouched and only its state is logged.
                // Its params and listener are not replaced.
                if (waterfallAd.isReadyToLoad()) {
                    // The order is params, listener, shared configuration, then loadAd, so every
                    // setting is applied before the load starts.
                    waterfallAd.setClientParams(buildParams("coreInterstitialUnitID", placementID));
                    waterfallAd.setCallback(interstitialListener);
                    configureWaterfall(waterfallAd);
                    waterfallAd.loadAd(activity);
                } else
                    Log.i(TAG, "Can not load ad from interstitial waterfall with ID " + placementID + ". State: " + waterfallAd.getState());
                break;
            case 2:
                Log.i(TAG, "Prepare to load ad from banner waterfall with ID " + placementID);
                BannerWaterfall bannerWaterfall = getOrCreateBannerWaterfall(placementID);
                // Banners follow the same readiness gate as interstitials.
                if (bannerWaterfall.isReadyToLoad()) {
                    bannerWaterfall.setClientParams(buildParams("coreBannerUnitID", placementID));
                    bannerWaterfall.setListener(bannerListener);
                    // Banners also take the BannerSettings current at this load. A later
                    // setBannerSettings call affects only later loads.
                    bannerWaterfall.setSettings(this.bannerSettings);
                    configureWaterfall(bannerWaterfall);
                    bannerWaterfall.loadAd(activity);
                } else
                    Log.i(TAG, "Can not load ad from banner waterfall with ID " + placementID + ". State: " + bannerWaterfall.getState());
                break;
            case 3:
                Log.i(TAG, "Prepare to load ad from rewarded waterfall with ID " + placementID);
                RewardedWaterfall rewardedWaterfall = getOrCreateRewardedWaterfall(placementID);
                // Rewarded ads mirror the interstitial path, with their own unit key and listener.
                if (rewardedWaterfall.isReadyToLoad()) {
                    rewardedWaterfall.setClientParams(buildParams("coreRewardedUnitID", placementID));
                    rewardedWaterfall.setCallback(rewardedListener);
                    configureWaterfall(rewardedWaterfall);
                    rewardedWaterfall.loadAd(activity);
                } else
                    Log.i(TAG, "Can not load ad from rewarded waterfall waterfall with ID " + placementID + ". State: " + rewardedWaterfall.getState());
                break;
        }
    }

    /**
     * Show never creates a waterfall. An unknown ID only logs, and an unknown ad type does
     * nothing. Readiness is not checked here; canShowAd does that check.
     */
    public void showAd(Activity activity, int adType, String placementID) {
        switch (adType) {
            case 1:
                Log.i(TAG, "Prepare to show ad from interstitial waterfall with ID " + placementID);
                AbstractWaterfallAd waterfallAd = getInterstitialWaterfall(placementID);
                if (waterfallAd == null)
                    Log.i(TAG, "Can not show ad from interstitial waterfall with ID " + placementID + ". watefall == null");
                else
                    waterfallAd.showAd(activity);
                break;
            case 2:
                Log.i(TAG, "Prepare to show ad from banner waterfall with ID " + placementID);
                BannerWaterfall bannerWaterfallAd = getBannerWaterfall(placementID);
                if (bannerWaterfallAd == null)
                    Log.i(TAG, "Can not show ad from banner waterfall with ID " + placementID + ". watefall == null");
                else
                    bannerWaterfallAd.showAd(activity);
                break;
            case 3:
                Log.i(TAG, "Prepare to show ad from rewarded waterfall with ID " + placementID);
                AbstractWaterfallAd rewardedWaterfallAd = getRewardedWaterfall(placementID);
                if (rewardedWaterfallAd == null)
                    Log.i(TAG, "Can not show ad from rewarded waterfall with ID " + placementID + ". watefall == null");
                else
                    rewardedWaterfallAd.showAd(activity);
                break;
        }
    }

    /**
     * Calls destroyAd on each waterfall of the type, as destroyWaterfall does for one, then clears
     * the map.
     */
    public void destroyAllWaterfalls(int adType) {
        // Any ad type other than 1 to 3 falls to the default case and leaves every map unchanged.
        switch (adType) {
            case 1:
                Log.i(TAG, "Destroyed all interstitial waterfalls");
                // destroyAd is called on every waterfall before clear, while each is still in the
                // map.
                for (AbstractWaterfallAd waterfall : interstitialWaterfalls.values()) waterfall.destroyAd();
                interstitialWaterfalls.clear();
                break;
            case 2:
                Log.i(TAG, "Destroyed all banner waterfalls");
                for (AbstractWaterfallAd waterfall : bannerWaterfalls.values()) waterfall.destroyAd();
                bannerWaterfalls.clear();
                break;
            case 3:
                Log.i(TAG, "Destroyed all rewarded waterfalls");
                for (AbstractWaterfallAd waterfall : rewardedWaterfalls.values()) waterfall.destroyAd();
                rewardedWaterfalls.clear();
                break;
            default:
                break;
        }
    }

    public void destroyWaterfall(int adType, String placementID) {
        // For a known ID, destroyAd runs before the map entry is removed. An unknown ID only logs,
        // and an unknown ad type does nothing.
        switch (adType) {
            case 1:
                AbstractWaterfallAd interstitialWaterfallAd = getInterstitialWaterfall(placementID);
                if (interstitialWaterfallAd == null)
                    Log.i(TAG, "Can not destroy interstitial waterfall with ID " + placementID + ". Does not exist");
                else {
                    interstitialWaterfallAd.destroyAd();
                    destroyInterstitialWaterfall(placementID);
                }
                break;
            case 2:
                AbstractWaterfallAd bannerWaterfallAd = getBannerWaterfall(placementID);
                if (bannerWaterfallAd == null)
                    Log.i(TAG, "Can not destroy banner waterfall with ID " + placementID + ". Does not exist");
                else {
                    bannerWaterfallAd.destroyAd();
                    destroyBannerWaterfall(placementID);
                }
                break;
            case 3:
                AbstractWaterfallAd rewardedWaterfallAd = getRewardedWaterfall(placementID);
                if (rewardedWaterfallAd == null)
                    Log.i(TAG, "Can not destroy rewarded waterfall with ID " + placementID + ". Does not exist");
                else {
                    rewardedWaterfallAd.destroyAd();
                    destroyRewardedWaterfall(placementID);
                }
                break;
        }
    }

    public boolean canLoadAd(int adType, String placementID) {
        // Refuses before initialization for every ad type, including unknown ones.
        if (!isInitialized()) {
            Log.i(TAG, "Can not load ads. SDK is not initialzied");
            return false;
        }
        // The message names interstitial. The other cases swap that word for their own type with
        // replace.
        String defaultMsg = "Check can load ad from interstitial waterfall with ID " + placementID;
        switch (adType) {
            case 1:
                AbstractWaterfallAd interstitialWaterfallAd = getInterstitialWaterfall(placementID);
                // A missing waterfall counts as loadable because loadAd would create one. An
                // existing waterfall defers to isReadyToLoad.
                if (interstitialWaterfallAd == null || interstitialWaterfallAd.isReadyToLoad()) {
                    Log.i(TAG, defaultMsg + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg + " — " + false);
                    return false;
                }
            case 2:
                AbstractWaterfallAd bannerWaterfallAd = getBannerWaterfall(placementID);
                if (bannerWaterfallAd == null || bannerWaterfallAd.isReadyToLoad()) {
                    Log.i(TAG, defaultMsg.replace("interstitial", "banner") + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg.replace("interstitial", "banner") + " — " + false);
                    return false;
                }
            case 3:
                AbstractWaterfallAd rewardedWaterfallAd = getRewardedWaterfall(placementID);
                if (rewardedWaterfallAd == null || rewardedWaterfallAd.isReadyToLoad()) {
                    Log.i(TAG, defaultMsg.replace("interstitial", "rewarded") + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg.replace("interstitial", "rewarded") + " — " + false);
                    return false;
                }
            default:
                Log.i(TAG, "Can not load ads. Undefined ad type — " + adType);
                return false;
        }
    }


    /**
     * Unlike canLoadAd, this does not check initialization. It returns true only when a waterfall
     * exists for the ID and reports isLoaded.
     */
    public boolean canShowAd(int adType, String placementID) {
        String defaultMsg = "Check can show ad from interstitial waterfall with ID " + placementID;
        switch (adType) {
            case 1:
                AbstractWaterfallAd interstitialWaterfallAd = getInterstitialWaterfall(placementID);
                if (interstitialWaterfallAd != null && interstitialWaterfallAd.isLoaded()) {
                    Log.i(TAG, defaultMsg + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg + " — " + false);
                    return false;
                }
            case 2:
                AbstractWaterfallAd bannerWaterfallAd = getBannerWaterfall(placementID);
                if (bannerWaterfallAd != null && bannerWaterfallAd.isLoaded()) {
                    Log.i(TAG, defaultMsg.replace("interstitial", "banner") + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg.replace("interstitial", "banner") + " — " + false);
                    return false;
                }
            case 3:
                AbstractWaterfallAd rewardedWaterfallAd = getRewardedWaterfall(placementID);
                if (rewardedWaterfallAd != null && rewardedWaterfallAd.isLoaded()) {
                    Log.i(TAG, defaultMsg.replace("interstitial", "rewarded") + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg.replace("interstitial", "rewarded") + " — " + false);
                    return false;
                }
        }
        // Reached only for an ad type other than 1 to 3, which never counts as showable.
        return false;
    }

    public boolean isAdLoading(int adType, String placementID) {
        // A missing waterfall or an unknown ad type counts as not loading.
        String defaultMsg = "Check is ad loading now from interstitial waterfall with ID " + placementID;
        switch (adType) {
            case 1:
                AbstractWaterfallAd interstitialWaterfallAd = getInterstitialWaterfall(placementID);
                if (interstitialWaterfallAd != null && interstitialWaterfallAd.isLoading()) {
                    Log.i(TAG, defaultMsg + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg + " — " + false);
                    return false;
                }
            case 2:
                AbstractWaterfallAd bannerWaterfallAd = getBannerWaterfall(placementID);
                if (bannerWaterfallAd != null && bannerWaterfallAd.isLoading()) {
                    Log.i(TAG, defaultMsg.replace("interstitial", "banner") + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg.replace("interstitial", "banner") + " — " + false);
                    return false;
                }
            case 3:
                AbstractWaterfallAd rewardedWaterfallAd = getRewardedWaterfall(placementID);
                if (rewardedWaterfallAd != null && rewardedWaterfallAd.isLoading()) {
                    Log.i(TAG, defaultMsg.replace("interstitial", "rewarded") + " — " + true);
                    return true;
                } else {
                    Log.i(TAG, defaultMsg.replace("interstitial", "rewarded") + " — " + false);
                    return false;
                }
            default:
                Log.i(TAG, "Can not check loading ads. Undefined ad type — " + adType);
                return false;
        }
    }

    public boolean getUserConsent() {
        return this.userConsent;
    }

    public void setUserConsent(boolean userConsent) {
        // The value is stored only. Each waterfall gets it through configureWaterfall at its next
        // load.
        Log.i(TAG, "Setted user consent — " + userConsent);
        this.userConsent = userConsent;
    }

    /**
     * Applies the manager-wide settings shared by all types. It runs on each load after the
     * type-specific params, listener and banner settings.
     */
    private void configureWaterfall(AbstractWaterfallAd ad) {
        ad.setUserConsent(userConsent);
        ad.setMediationParams(metaData);
        ad.setDebugMode(debugMode);
    }

    /**
     * Example: buildParams("coreBannerUnitID", "main") yields publisherID set to the stored ID
     * (null before initialization) and coreBannerUnitID set to "main", followed by every custom
     * param. A new map is built for each load.
     */
    private HashMap<String, Object> buildParams(String key, Object value) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("publisherID", publisherId);
        params.put(key, value);
        params.putAll(customParams);
        return params;
    }

    public void setMetaData(String key, Object value) {
        // A repeated key replaces its earlier value. The value appears in the log through its
        // string form.
        metaData.put(key, value);
        Log.i(TAG, "Setted meta data. key: " + key + ". value: " + value);
    }

    public void setCustomParam(String key, Object value) {
        // A repeated key replaces its earlier value, and the result is copied into the params of
        // later loads.
        customParams.put(key, value);
        Log.i(TAG, "Setted custom params key: " + key + ". value: " + value);
    }

    public void setBannerSettings(BannerSettings settings) {
        Log.i(TAG, "Setted banner custom settings");
        // Banner waterfalls pick this up at their next loadAd.
        this.bannerSettings = settings;
    }

    /**
     * True only after the initialization callback stores a publisher ID. initialize itself never
     * sets it.
     */
    public boolean isInitialized() {
        return this.publisherId != null;
    }

    private OkHttpClient createHttpClient() {
        // COMPATIBLE_TLS is the only spec, so the request must go over TLS and plain-text
        // connections are refused. Connect, write and read each time out after 10 seconds, and
        // such a failure reaches the enqueued callback.
        return new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(ConnectionSpec.COMPATIBLE_TLS))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public boolean isPublisherId(String id) {
        // Objects.equals makes a null argument match while no publisher ID is stored.
        return Objects.equals(id, publisherId);
    }

    // Lets the initialization callback store the publisher ID once the request succeeds
    public static void assignPublisherId(AdManager manager, String publisherId) {
        // Gives outside code access to the private setter. Each call overwrites any ID stored
        // earlier.
        manager.setPublisherId(publisherId);
    }

    private void setPublisherId(String publisherId) {
        // Storing a non-null value makes isInitialized true and enables the repeat shortcut in
        // initialize.
        this.publisherId = publisherId;
        Log.i(TAG, "Setted publisher ID " + publisherId);
    }
}
