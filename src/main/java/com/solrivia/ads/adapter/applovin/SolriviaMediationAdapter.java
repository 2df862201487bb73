/*
 * Bridges AppLovin MAX mediation to the Solrivia ad SDK for banner, interstitial and rewarded ads.
 * The app must call setInitParams before MAX calls initialize, which starts the SDK, reads remote
 * flags and then reports completion. Each load pushes privacy settings, creates a Solrivia ad on
 * the main thread, forwards its callbacks to the MAX listener and stores it in a per-format map
 * keyed by placement id, where show finds it later. The static optimistic-load flag decides
 * whether MAX hears "loaded" at bid success or once the creative is ready, and onDestroy destroys
 * every stored ad.
 */
package com.solrivia.ads.adapter.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.InitFailure;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.InitSuccess;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.PrivacyParams;
import com.solrivia.mobile.ResponseData;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.ads.AdSize;
import com.solrivia.mobile.bannerads.BannerLoadFailure;
import com.solrivia.mobile.bannerads.BannerLoadSuccess;
import com.solrivia.mobile.bannerads.BannerView;
import com.solrivia.mobile.interstitialads.InterstitialAd;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.solrivia.mobile.logger.LogSource;
import com.solrivia.mobile.rewardedads.RewardedAd;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

public class SolriviaMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {
    public static final String ADAPTER_VERSION = BuildConfig.ADAPTER_VERSION;
    private static final String TAG = SolriviaMediationAdapter.class.getSimpleName();

    /**
     * This key stands in for a null placement id, so all such requests share one slot per format.
     */
    private static final String DEFAULT_KEY = "<default>";

    static final String FLAG_ALCS_LOG_ENABLED = "alcs_log_enabled";
    static final String FLAG_APPLOVIN_OPTIMISTIC_LOAD = "applovin_optimistic_load";

    /**
     * This is written only from a remote flag after a successful initialize and stays false until
     * then, so earlier loads use creative-ready signalling. It is volatile so the value written in
     * the flag callback is visible to the thread that later reads it in a load.
     */
    private static volatile boolean applovinOptimisticLoad;

    /**
     * This is static and shared by all adapter instances. setInitParams writes it, and initialize
     * and getLoadParams read it.
     */
    private static volatile InitParams initParams;

    /**
     * These are plain HashMaps, and every access to them in this class sits inside a
     * UIThread.runOnUiThread block, so they are touched only on the main thread. Each holds at
     * most one ad per key.
     */
    private final Map<String, BannerView> bannerViewMap = new HashMap<>();
    private final Map<String, InterstitialAd> interstitialAdMap = new HashMap<>();
    private final Map<String, RewardedAd> rewardedAdMap = new HashMap<>();

    public SolriviaMediationAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    public static void setInitParams(InitParams initParams) {
        Log.i(TAG, "SolriviaMediationAdapter setInitParams");
        // A blank key such as "  " throws before anything is stored, which leaves any earlier
        // params in place.
        final String key = initParams.getKey().trim();
        if (key.isEmpty()) throw new IllegalArgumentException("App key is missing or empty. Provide it via InitParams(key, ...). You can find your app_key in your seller account at monetize.solrivia.com.");
        // A new InitParams is stored that carries the trimmed key with the caller's privacy params
        // and custom props.
        SolriviaMediationAdapter.initParams = new InitParams(key, initParams.getPrivacyParams(), initParams.getCustomProps());
    }

    static Context contextFrom(Activity activity, Context applicationContext) {
        // The application context is returned in both branches. The activity only supplies it when
        // it is non-null.
        return activity != null ? activity.getApplicationContext() : applicationContext;
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener) {
        Log.i(TAG, "SolriviaMediationAdapter initialize");
        final InitParams initParams = SolriviaMediationAdapter.initParams;
        // If setInitParams was never called, initialization fails at once and the SDK is never
        // started.
        if (initParams == null) {
            final String error = "InitParams are missing. Set them via SolriviaMediationAdapter.setInitParams(InitParams(...)) before AppLovin mediation setup.";
            Log.w(TAG, error);
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error);
            return;
        }

        SolriviaMobile.setSdkPlugin(SdkPlugin.APPLOVIN);

        Context context = contextFrom(activity, getApplicationContext());
        SolriviaMobile.initialize(context, initParams, initResult -> {
            if (initResult instanceof InitSuccess) {
                // This flag is fetched separately and does not gate completion. Any Throwable from
                // activating the logger is swallowed, so it cannot break initialization.
                SolriviaMobile.getFlag(FLAG_ALCS_LOG_ENABLED, alcsLogEnabled -> {
                    if (OptimisticMediationLoad.isFlagEnabled(alcsLogEnabled)) {
                        try {
                            BUnityALCSLogger.INSTANCE.activate(context);
                        } catch (Throwable ignored) {}
                    }
                    return Unit.INSTANCE;
                });
                // INITIALIZED_SUCCESS is reported only inside this callback, so the
                // optimistic-load setting is in place before MAX starts loading. If this callback
                // never runs, MAX never receives a completion.
                SolriviaMobile.getFlag(FLAG_APPLOVIN_OPTIMISTIC_LOAD, appLovinOptimisticLoad -> {
                    SolriviaMediationAdapter.applovinOptimisticLoad = OptimisticMediationLoad.isFlagEnabled(appLovinOptimisticLoad);
                    Log.i(TAG, "applovin_optimistic_load=" + SolriviaMediationAdapter.applovinOptimisticLoad);
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                    return Unit.INSTANCE;
                });
            } else {
                // A result that is neither InitSuccess nor InitFailure is reported as
                // INITIALIZED_UNKNOWN.
                if (initResult instanceof InitFailure) {
                    InitFailure failure = (InitFailure) initResult;
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, failure.getError());
                } else {
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN, "unknown error");
                }
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public String getSdkVersion() {
        return SolriviaMobile.getVERSION();
    }

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "SolriviaMediationAdapter onDestroy");
        // Teardown runs on the main thread like every other map access. Each destroy has its own
        // try block, so one failing ad does not stop the rest, and each map is cleared after its
        // loop.
        UIThread.runOnUiThread(() -> {
            for (Map.Entry<String, BannerView> entry : bannerViewMap.entrySet()) {
                try {
                    entry.getValue().destroy();
                } catch (Throwable e) {
                    Log.e(TAG, "BannerView destroy failed for key=" + entry.getKey(), e);
                }
            }
            bannerViewMap.clear();
            for (Map.Entry<String, InterstitialAd> entry : interstitialAdMap.entrySet()) {
                try {
                    entry.getValue().destroy();
                } catch (Throwable e) {
                    Log.e(TAG, "InterstitialAd destroy failed for key=" + entry.getKey(), e);
                }
            }
            interstitialAdMap.clear();
            for (Map.Entry<String, RewardedAd> entry : rewardedAdMap.entrySet()) {
                try {
                    entry.getValue().destroy();
                } catch (Throwable e) {
                    Log.e(TAG, "RewardedAd destroy failed for key=" + entry.getKey(), e);
                }
            }
            rewardedAdMap.clear();
        });
    }

    // MARK: - Helpers
    private LoadParams getLoadParams(MaxAdapterResponseParameters parameters) {
        // Privacy is pushed to the SDK on every load. It is derived from this request's MAX values
        // and combined through withOverlay with the privacy params from the stored InitParams, or
        // with null if none were set. Before the SDK is initialized the update is skipped, but
        // load params are still built and returned.
        if (SolriviaMobile.isInitialized()) {
            InitParams currentParams = SolriviaMediationAdapter.initParams;
            PrivacyParams newParams = LoadParamsBuilder.buildPrivacyParams(parameters)
                    .withOverlay(currentParams != null ? currentParams.getPrivacyParams() : null);
            SolriviaMobile.setPrivacyParams(newParams);
        } else {
            Log.w(TAG, "AppLovin privacy update skipped: SolriviaMobile is not initialized.");
        }

        return LoadParamsBuilder.build(parameters);
    }

    private Bundle createExtraInfo(ResponseData responseData, String demandId) {
        Bundle extraInfo = new Bundle();
        // With null responseData, only placement_id is put into the bundle.
        if (responseData != null) {
            String requestId = responseData.getRequestId();
            String bidId = responseData.getBidId();
            extraInfo.putString("request_id", requestId);
            extraInfo.putString("bid_id", bidId);
            // creative_id joins both ids with a pipe, so request "r1" and bid "b7" give "r1|b7".
            extraInfo.putString("creative_id", requestId + "|" + bidId);
        }
        extraInfo.putString("placement_id", demandId);
        return extraInfo;
    }

    /**
     * Each load and show calls this before switching to the main thread. It sends an event tagged
     * with the AppLovin plugin name and the ad format.
     */
    private static void logAdapterCall(String name, String format) {
        Map<String, Object> params = new HashMap<>();
        params.put("mediation", SdkPlugin.APPLOVIN.getPluginName());
        params.put("format", format);
        SolriviaMobile.sendEvent(name, params, LogSource.APPLOVIN_ADAPTER);
    }

    // MARK: - BannerView
    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat, Activity activity, MaxAdViewAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter loadAdViewAd");
        final String demandId = parameters.getThirdPartyAdPlacementId();
        logAdapterCall("adapter-load", "banner");
        UIThread.runOnUiThread(() -> {
            // Any previous banner for the same key is destroyed and removed first, so at most one
            // banner per placement is kept.
            final String key = demandId != null ? demandId : DEFAULT_KEY;
            BannerView previous = bannerViewMap.get(key);
            if (previous != null) {
                previous.destroy();
                bannerViewMap.remove(key);
            }
            final AppLovinSdkUtils.Size size = adFormat.getSize();
            AdSize adSize = new AdSize(size.getWidth(), size.getHeight());
            BannerView bannerView = new BannerView(contextFrom(activity, getApplicationContext()));
            bannerView.setOnClicked(() -> {
                listener.onAdViewAdClicked();
                return Unit.INSTANCE;
            });
            bannerView.setOnDisplayed(() -> {
                listener.onAdViewAdDisplayed();
                return Unit.INSTANCE;
            });
            bannerView.setOnClosed(() -> {
                listener.onAdViewAdHidden();
                return Unit.INSTANCE;
            });
            bannerView.setOnFailed(error -> {
                // Display failures map to AD_DISPLAY_FAILED with code 99002. Load failures below
                // use NO_FILL with 99001.
                listener.onAdViewAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, error));
                return Unit.INSTANCE;
            });
            // The flag is copied once per load so both callbacks below agree even if the static
            // flag changes mid-load. With false, MAX hears "loaded" from onLoaded; with true, it
            // hears it from the bid result, so only one of the two paths reports.
            final boolean optimisticLoad = applovinOptimisticLoad;
            // This one-element array lets the load callback hand the bid's response data to the
            // onLoaded lambda, which can only capture effectively final variables.
            final ResponseData[] loadedResponseData = new ResponseData[1];
            bannerView.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimisticLoad, () ->
                        listener.onAdViewAdLoaded(bannerView, createExtraInfo(loadedResponseData[0], demandId)));
                return Unit.INSTANCE;
            });
            bannerView.load(adSize, getLoadParams(parameters), loadResult -> {
                if (loadResult instanceof BannerLoadSuccess) {
                    loadedResponseData[0] = ((BannerLoadSuccess) loadResult).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Banner bid success optimistic_load=" + optimisticLoad);
                    OptimisticMediationLoad.onBidSuccess(optimisticLoad, () ->
                            listener.onAdViewAdLoaded(bannerView, createExtraInfo(loadedResponseData[0], demandId)));
                } else {
                    // A result that is neither success nor BannerLoadFailure still fails the load,
                    // with the message "Error on load".
                    final String errorMessage = loadResult instanceof BannerLoadFailure ? ((BannerLoadFailure) loadResult).getError() : "Error on load";
                    listener.onAdViewAdLoadFailed(new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, errorMessage));
                }
                return Unit.INSTANCE;
            });
            // The banner is stored as soon as its load starts, not on success. A failed banner
            // therefore stays in the map until the next load for this key or until onDestroy.
            bannerViewMap.put(key, bannerView);
        });
    }

    // MARK: - Interstitial
    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter loadInterstitialAd");
        logAdapterCall("adapter-load", "interstitial");
        UIThread.runOnUiThread(() -> {
            final String demandId = parameters.getThirdPartyAdPlacementId();
            final String key = demandId != null ? demandId : DEFAULT_KEY;
            InterstitialAd previous = interstitialAdMap.get(key);
            if (previous != null) {
                previous.destroy();
                interstitialAdMap.remove(key);
            }
            final InterstitialAd ad = new InterstitialAd(contextFrom(activity, getApplicationContext()));
            // During load, a failure from the ad counts as a load failure (INVALID_LOAD_STATE,
            // 99000). showInterstitialAd later replaces this handler with a display-failure
            // handler.
            ad.setOnFailed(error -> {
                listener.onInterstitialAdLoadFailed(new MaxAdapterError(MaxAdapterError.INVALID_LOAD_STATE, 99000, error));
                return Unit.INSTANCE;
            });
            // The interstitial follows the same optimistic-or-creative-ready signalling and
            // response-data handoff as the banner.
            final boolean optimisticLoad = applovinOptimisticLoad;
            final ResponseData[] loadedResponseData = new ResponseData[1];
            ad.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimisticLoad, () ->
                        listener.onInterstitialAdLoaded(createExtraInfo(loadedResponseData[0], demandId)));
                return Unit.INSTANCE;
            });
            ad.load(getLoadParams(parameters), loadResult -> {
                if (loadResult instanceof InterstitialLoadSuccess) {
                    loadedResponseData[0] = ((InterstitialLoadSuccess) loadResult).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Interstitial bid success optimistic_load=" + optimisticLoad);
                    OptimisticMediationLoad.onBidSuccess(optimisticLoad, () ->
                            listener.onInterstitialAdLoaded(createExtraInfo(loadedResponseData[0], demandId)));
                } else {
                    final String errorMessage = loadResult instanceof InterstitialLoadFailure ? ((InterstitialLoadFailure) loadResult).getError() : "Error on load";
                    listener.onInterstitialAdLoadFailed(new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, errorMessage));
                }
                return Unit.INSTANCE;
            });
            // The ad is stored before the load result arrives, so show can find it by key even
            // while the load is still pending.
            interstitialAdMap.put(key, ad);
        });
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter showInterstitialAd");
        logAdapterCall("adapter-show", "interstitial");
        UIThread.runOnUiThread(() -> {
            final String demandId = parameters.getThirdPartyAdPlacementId();
            final String key = demandId != null ? demandId : DEFAULT_KEY;
            // Show looks the ad up with the same placement key used at load and reports
            // AD_NOT_READY if nothing is stored. The entry is not removed after showing.
            final InterstitialAd ad = interstitialAdMap.get(key);
            if (ad == null) {
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
                return;
            }
            // These callbacks replace the ones set at load, so any failure from here on is
            // reported as a display failure rather than a load failure.
            ad.setOnDisplayed(() -> {
                listener.onInterstitialAdDisplayed();
                return Unit.INSTANCE;
            });
            ad.setOnFailed(error -> {
                listener.onInterstitialAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, error));
                return Unit.INSTANCE;
            });
            ad.setOnClicked(() -> {
                listener.onInterstitialAdClicked();
                return Unit.INSTANCE;
            });
            ad.setOnClosed(() -> {
                listener.onInterstitialAdHidden();
                return Unit.INSTANCE;
            });
            ad.show();
        });
    }

    // MARK: - Rewarded
    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter loadRewardedAd");
        logAdapterCall("adapter-load", "rewarded");
        UIThread.runOnUiThread(() -> {
            final String demandId = parameters.getThirdPartyAdPlacementId();
            final String key = demandId != null ? demandId : DEFAULT_KEY;
            // As with the other formats, a new load for the same key destroys the stored rewarded
            // ad first.
            RewardedAd previous = rewardedAdMap.get(key);
            if (previous != null) {
                previous.destroy();
                rewardedAdMap.remove(key);
            }
            final RewardedAd ad = new RewardedAd(contextFrom(activity, getApplicationContext()));
            // Load-time failures use INVALID_LOAD_STATE with 99000 until showRewardedAd swaps in a
            // display-failure handler.
            ad.setOnFailed(error -> {
                listener.onRewardedAdLoadFailed(new MaxAdapterError(MaxAdapterError.INVALID_LOAD_STATE, 99000, error));
                return Unit.INSTANCE;
            });
            final boolean optimisticLoad = applovinOptimisticLoad;
            final ResponseData[] loadedResponseData = new ResponseData[1];
            ad.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimisticLoad, () ->
                        listener.onRewardedAdLoaded(createExtraInfo(loadedResponseData[0], demandId)));
                return Unit.INSTANCE;
            });
            // A success result stores its response data and reports per the optimistic flag, as
            // for interstitials. Any other result fails the load with NO_FILL and 99001.
            ad.load(getLoadParams(parameters), loadResult -> {
                if (loadResult instanceof InterstitialLoadSuccess) {
                    loadedResponseData[0] = ((InterstitialLoadSuccess) loadResult).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Rewarded bid success optimistic_load=" + optimisticLoad);
                    OptimisticMediationLoad.onBidSuccess(optimisticLoad, () ->
                            listener.onRewardedAdLoaded(createExtraInfo(loadedResponseData[0], demandId)));
                } else {
                    final String errorMessage = loadResult instanceof InterstitialLoadFailure ? ((InterstitialLoadFailure) loadResult).getError() : "Error on load";
                    listener.onRewardedAdLoadFailed(new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, errorMessage));
                }
                return Unit.INSTANCE;
            });
            rewardedAdMap.put(key, ad);
        });
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter showRewardedAd");
        logAdapterCall("adapter-show", "rewarded");
        UIThread.runOnUiThread(() -> {
            final String demandId = parameters.getThirdPartyAdPlacementId();
            final String key = demandId != null ? demandId : DEFAULT_KEY;
            // A missing entry for the key, for example because no load ran for this placement,
            // reports AD_NOT_READY.
            final RewardedAd ad = rewardedAdMap.get(key);
            if (ad == null) {
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
                return;
            }
            ad.setOnDisplayed(() -> {
                listener.onRewardedAdDisplayed();
                return Unit.INSTANCE;
            });
            ad.setOnFailed(error -> {
                listener.onRewardedAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, error));
                return Unit.INSTANCE;
            });
            ad.setOnClicked(() -> {
                listener.onRewardedAdClicked();
                return Unit.INSTANCE;
            });
            ad.setOnClosed(() -> {
                listener.onRewardedAdHidden();
                return Unit.INSTANCE;
            });
            ad.setOnRewarded(() -> {
                // The reward passed to MAX always has an empty label and an amount of 0.
                MaxReward reward = new MaxReward() {
                    @Override
                    public String getLabel() {
                        return "";
                    }

                    @Override
                    public int getAmount() {
                        return 0;
                    }
                };
                listener.onUserRewarded(reward);
                return Unit.INSTANCE;
            });
            ad.show();
        });
    }
}
