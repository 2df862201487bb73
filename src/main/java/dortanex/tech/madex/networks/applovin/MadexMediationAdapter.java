/*
 * Bridges AppLovin MAX mediation to the static Madex facade for interstitial and rewarded ads. MAX
 * calls initialize first, which reads the app_id server parameter, forwards consent and custom
 * parameters, and starts the SDK. The load and show methods then check the activity, placement id
 * and SDK state before delegating to Madex. Each load or show that reaches the SDK registers a
 * fresh wrapper as the SDK-wide listener for that ad type, so SDK callbacks go to the MAX listener
 * of the latest such request, with SDK errors translated by mapError. All state shared between
 * calls lives in the SDK, reached through Madex.
 */
package dortanex.tech.madex.networks.applovin;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;

import dortanex.tech.AdException;
import dortanex.tech.core.AdPayload;
import dortanex.tech.core.InitializationListener;
import dortanex.tech.core.InterstitialListener;
import dortanex.tech.core.RewardedListener;
import dortanex.tech.madex.Madex;

public class MadexMediationAdapter extends MediationAdapterBase implements MaxInterstitialAdapter, MaxRewardedAdapter {

    public MadexMediationAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    /**
     * Maps an AdException's integer code to a MAX error: 2 gives SERVER_ERROR, 3 TIMEOUT, 4
     * NO_FILL, 6 or 7 INVALID_CONFIGURATION, 8 BAD_REQUEST, and any other code (for example 0 or
     * 5) INTERNAL_ERROR. It is static and package-visible so that both listener wrappers can call
     * it.
     */
    static MaxAdapterError mapError(AdException adException) {
        int code = adException.getCode();
        if (code == 2) {
            return MaxAdapterError.SERVER_ERROR;
        }
        // TIMEOUT is reached only when code is exactly 3. For example, code 7 passes this test,
        // misses the check for 4, then matches 6 or 7.
        if (code != 3) {
            if (code == 4) {
                return MaxAdapterError.NO_FILL;
            }
            if (code == 6 || code == 7) {
                return MaxAdapterError.INVALID_CONFIGURATION;
            } else if (code != 8) {
                return MaxAdapterError.INTERNAL_ERROR;
            } else {
                return MaxAdapterError.BAD_REQUEST;
            }
        }
        return MaxAdapterError.TIMEOUT;
    }

    @Override // com.applovin.mediation.adapter.MaxAdapter
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, final MaxAdapter.OnCompletionListener onCompletionListener) {
        // A null default makes a missing app_id detectable. That case is reported as a failed
        // initialization without calling the SDK.
        String appId = maxAdapterInitializationParameters.getServerParameters().getString("app_id", null);
        if (appId == null) {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "Invalid publisher id");
            return;
        }
        // When the SDK already runs with this app id, success is reported at once. The consent,
        // custom parameters and DEBUG flag of this call are then not applied.
        if (Madex.isInitialized(appId)) {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
            return;
        }
        // Consent is set before Madex.initialize so that the SDK starts with it.
        updateUserConsent(maxAdapterInitializationParameters);
        Bundle customParameters = maxAdapterInitializationParameters.getCustomParameters();
        // Each custom parameter is passed as its String.valueOf text, so Boolean true arrives as
        // "true" and a null value as "null".
        for (String key : customParameters.keySet()) {
            Madex.setCustomParams(key, String.valueOf(customParameters.get(key)));
        }
        // DEBUG is also applied as a flag. Because its value is cast and unboxed, it must hold a
        // non-null Boolean.
        if (customParameters.containsKey("DEBUG")) {
            Madex.enableDebug(((Boolean) customParameters.get("DEBUG")).booleanValue());
        }
        // Completion is reported later, from the SDK callbacks. On failure, the exception's JSON
        // text becomes the MAX error message.
        Madex.initialize(appId, new InitializationListener() {
            @Override // dortanex.tech.core.InitializationListener
            public void onInitializeSuccess() {
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
            }

            @Override // dortanex.tech.core.InitializationListener
            public void onInitializeFailed(AdException adException) {
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, adException.toJSONString());
            }
        });
    }

    @Override // com.applovin.mediation.adapter.MaxAdapter
    public String getSdkVersion() {
        // Reports the underlying SDK's version. getAdapterVersion instead reports this adapter's
        // build version from BuildConfig.
        return Madex.getSdkVersion();
    }

    @Override // com.applovin.mediation.adapter.MaxAdapter
    public String getAdapterVersion() {
        return BuildConfig.BUILD_VERSION;
    }

    /**
     * Empty: the adapter keeps no per-instance state, since its listeners are registered on the
     * SDK.
     */
    @Override // com.applovin.mediation.adapter.MaxAdapter
    public void onDestroy() {
    }

    @Override // com.applovin.mediation.adapter.MaxInterstitialAdapter
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        // The placement id may be null. It is only checked for null after isAdLoaded and canLoadAd
        // have already been called with it.
        String thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        // Checks run in a fixed order: missing activity, then an ad already loaded for the
        // placement (reported as loaded with no new request), then the SDK not initialized (canLoadAd
        // is false then too), then the SDK refusing a load, and finally a null placement id.
        if (activity == null) {
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY);
        } else if (Madex.isAdLoaded(Madex.INTERSTITIAL, thirdPartyAdPlacementId)) {
            // No listener is registered on this path, so later SDK interstitial callbacks reach
            // whichever wrapper was set before.
            maxInterstitialAdapterListener.onInterstitialAdLoaded();
        } else if (!Madex.isInitialized()) {
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
        } else if (!Madex.canLoadAd(Madex.INTERSTITIAL, thirdPartyAdPlacementId)) {
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.AD_NOT_READY);
        } else if (thirdPartyAdPlacementId == null) {
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
        } else {
            updateUserConsent(maxAdapterResponseParameters);
            // A new wrapper is registered on every load so that callbacks reach this request's MAX
            // listener.
            Madex.setInterstitialListener(new InterstitialAdListener(maxInterstitialAdapterListener));
            Madex.loadAd(activity, Madex.INTERSTITIAL, thirdPartyAdPlacementId);
        }
    }

    @Override // com.applovin.mediation.adapter.MaxInterstitialAdapter
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        // Unlike load, show rejects a null placement id before asking the SDK anything.
        String thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        if (activity == null) {
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY);
        } else if (thirdPartyAdPlacementId == null) {
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION);
        } else if (Madex.isAdLoaded(Madex.INTERSTITIAL, thirdPartyAdPlacementId)) {
            // The wrapper is replaced with one bound to the show-time MAX listener, so display,
            // display-failure and close events reach it rather than the load request's listener.
            Madex.setInterstitialListener(new InterstitialAdListener(maxInterstitialAdapterListener));
            Madex.showAd(activity, Madex.INTERSTITIAL, thirdPartyAdPlacementId);
        } else {
            // A placement with no loaded ad is reported as INTERNAL_ERROR, not AD_NOT_READY.
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR);
        }
    }

    @Override // com.applovin.mediation.adapter.MaxRewardedAdapter
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        // Follows loadInterstitialAd step for step, with the REWARDED type and rewarded callbacks,
        // in the same check order.
        String thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        if (activity == null) {
            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY);
        } else if (Madex.isAdLoaded(Madex.REWARDED, thirdPartyAdPlacementId)) {
            // As with interstitials, an already-loaded rewarded ad is reported without registering
            // a new listener.
            maxRewardedAdapterListener.onRewardedAdLoaded();
        } else if (!Madex.isInitialized()) {
            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
        } else if (!Madex.canLoadAd(Madex.REWARDED, thirdPartyAdPlacementId)) {
            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.AD_NOT_READY);
        } else if (thirdPartyAdPlacementId == null) {
            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
        } else {
            updateUserConsent(maxAdapterResponseParameters);
            Madex.setRewardedListener(new RewardedAdListener(maxRewardedAdapterListener));
            Madex.loadAd(activity, Madex.REWARDED, thirdPartyAdPlacementId);
        }
    }

    @Override // com.applovin.mediation.adapter.MaxRewardedAdapter
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        String thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        if (activity == null) {
            maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY);
        } else if (thirdPartyAdPlacementId == null) {
            maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION);
        } else if (Madex.isAdLoaded(Madex.REWARDED, thirdPartyAdPlacementId)) {
            // Rebinding here directs the display, close and reward callbacks to the MAX listener
            // passed to this show call.
            Madex.setRewardedListener(new RewardedAdListener(maxRewardedAdapterListener));
            Madex.showAd(activity, Madex.REWARDED, thirdPartyAdPlacementId);
        } else {
            maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR);
        }
    }

    /**
     * Consent is applied only when MAX supplies a value; null leaves the SDK's current consent
     * unchanged. It is called at initialization and before each load, but not before show.
     */
    private void updateUserConsent(MaxAdapterParameters maxAdapterParameters) {
        Boolean hasUserConsent = maxAdapterParameters.hasUserConsent();
        if (hasUserConsent != null) {
            Madex.setUserConsent(hasUserConsent.booleanValue());
        }
    }

    /**
     * A non-static inner class, because onUserRewarded needs the enclosing adapter's getReward.
     */
    private class RewardedAdListener implements RewardedListener {
        private final MaxRewardedAdapterListener listener;

        private RewardedAdListener(MaxRewardedAdapterListener maxRewardedAdapterListener) {
            this.listener = maxRewardedAdapterListener;
        }

        @Override // dortanex.tech.core.RewardedListener
        public void onRewardedLoaded(AdPayload adPayload) {
            this.listener.onRewardedAdLoaded();
        }

        @Override // dortanex.tech.core.RewardedListener
        public void onRewardedLoadFail(AdPayload adPayload, AdException adException) {
            // Load and show failures both go through mapError, so each SDK code reaches MAX as one
            // of the six MAX errors listed there.
            this.listener.onRewardedAdLoadFailed(MadexMediationAdapter.mapError(adException));
        }

        @Override // dortanex.tech.core.RewardedListener
        public void onRewardedShown(AdPayload adPayload) {
            this.listener.onRewardedAdDisplayed();
        }

        @Override // dortanex.tech.core.RewardedListener
        public void onRewardedShowFailed(AdPayload adPayload, AdException adException) {
            this.listener.onRewardedAdDisplayFailed(MadexMediationAdapter.mapError(adException));
        }

        /**
         * Video start and completion are not forwarded to MAX. The reward is delivered only
         * through onUserRewarded.
         */
        @Override // dortanex.tech.core.RewardedListener
        public void onRewardedVideoStarted(AdPayload adPayload) {
        }

        @Override // dortanex.tech.core.RewardedListener
        public void onRewardedVideoCompleted(AdPayload adPayload) {
        }

        @Override // dortanex.tech.core.RewardedListener
        public void onRewardedClosed(AdPayload adPayload) {
            this.listener.onRewardedAdHidden();
        }

        @Override // dortanex.tech.core.RewardedListener
        public void onUserRewarded(AdPayload adPayload) {
            // MadexMediationAdapter.this reaches the adapter that created this wrapper, whose
            // getReward (from MediationAdapterBase) supplies the reward passed to MAX.
            this.listener.onUserRewarded(MadexMediationAdapter.this.getReward());
        }
    }

    /**
     * Static because interstitials need no reward, so only the MAX listener is held.
     */
    private static class InterstitialAdListener implements InterstitialListener {
        private final MaxInterstitialAdapterListener listener;

        private InterstitialAdListener(MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
            this.listener = maxInterstitialAdapterListener;
        }

        @Override // dortanex.tech.core.InterstitialListener
        public void onInterstitialLoaded(AdPayload adPayload) {
            this.listener.onInterstitialAdLoaded();
        }

        @Override // dortanex.tech.core.InterstitialListener
        public void onInterstitialLoadFail(AdPayload adPayload, AdException adException) {
            this.listener.onInterstitialAdLoadFailed(MadexMediationAdapter.mapError(adException));
        }

        @Override // dortanex.tech.core.InterstitialListener
        public void onInterstitialShown(AdPayload adPayload) {
            this.listener.onInterstitialAdDisplayed();
        }

        @Override // dortanex.tech.core.InterstitialListener
        public void onInterstitialShowFailed(AdPayload adPayload, AdException adException) {
            this.listener.onInterstitialAdDisplayFailed(MadexMediationAdapter.mapError(adException));
        }

        @Override // dortanex.tech.core.InterstitialListener
        public void onInterstitialClosed(AdPayload adPayload) {
            // Closing the interstitial maps to MAX's hidden event. No other SDK interstitial
            // events are overridden here.
            this.listener.onInterstitialAdHidden();
        }
    }
}
