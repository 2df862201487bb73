/*
 * Bridges the MAX mediation SDK to the Braviria ads SDK for rewarded, interstitial and banner ads.
 * initialize checks the context, the parameters and a non-empty app_id, then initializes the
 * shared BraviriaCenter, and every load method refuses to run until BraviriaCenter reports it is
 * initialized. Each load builds a Braviria request keyed by the MAX third-party placement id, and
 * its callback stores the loaded object in a field that the matching show method later reads.
 * Braviria load and show events are passed on as MAX listener calls, with errors converted by
 * toApplovinError. onDestroy sets a volatile flag so that late load callbacks drop their result,
 * then releases whatever objects are stored.
 */
package com.elneren.adapters.custom.braviria

import android.app.Activity
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapter.OnCompletionListener
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.braviria.ads.AdRequest
import com.braviria.ads.BraviriaAdSize
import com.braviria.ads.BraviriaBannerView
import com.braviria.ads.AptError
import com.braviria.ads.BannerAdListener
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdLoadCallback
import com.braviria.ads.InterstitialAdShowListener
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdLoadCallback
import com.braviria.ads.RewardedAdShowListener
import com.braviria.internal.ads.AdSystem
import com.braviria.internal.utils.auctionId
import com.braviria.internal.utils.bidExpirationMillis
import com.braviria.internal.utils.bidResponse
import com.braviria.internal.utils.instanceName
import com.braviria.internal.utils.mediationNetwork

/**
 * MAX mediation adapter that serves Braviria rewarded, interstitial and banner ads; each format
 * keeps at most one loaded object, and onDestroy releases all of them.
 */
class BraviriaMediationAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxRewardedAdapter,
    MaxInterstitialAdapter, MaxAdViewAdapter {

    /**
     * MAX runs initialize on the main thread. initialize reads BraviriaCenter.isInitialized
     * straight after calling BraviriaCenter.initialize, so the status it reports reflects the
     * state that call left behind.
     */
    override fun shouldInitializeOnUiThread(): Boolean = true

    /**
     * The identity hash of this adapter, put in front of every log message so that messages from
     * several adapter instances alive at once can be told apart. It serves only as a tag and is
     * not a unique id.
     */
    private val refId = System.identityHashCode(this)

    @Volatile
    private var rewardedAd: RewardedAd? = null
    /**
     * The placement id of the latest rewarded load, used only in log messages. onDestroy resets it
     * to null, so show callbacks that arrive after destroy log null.
     */
    private var rewardedInstanceId: String? = null

    /**
     * Follows the same pattern as rewardedAd: set by the interstitial load callback, read by
     * showInterstitialAd, and released and cleared by onDestroy.
     */
    @Volatile
    private var interstitialAd: InterstitialAd? = null

    /**
     * Set by loadAdViewAd right after the banner load is started, not in a callback, so onDestroy
     * can destroy a banner whose load is still pending.
     */
    @Volatile
    private var bannerView: BraviriaBannerView? = null
    /**
     * The interstitial and banner placement ids work like rewardedInstanceId: they are used for
     * logging and nulled by onDestroy.
     */
    private var interstitialInstanceId: String? = null
    private var bannerInstanceId: String? = null

    /**
     * Set only by onDestroy and never cleared. Every load callback checks it, so results that
     * arrive after destroy are dropped instead of reported.
     */
    @Volatile
    private var isDestroyed: Boolean = false

    /**
     * Runs its checks in this order: already initialized, context, parameters, then app_id. Any
     * check that fails reports INITIALIZED_FAILURE with its message and returns. Privacy settings
     * are pushed to BraviriaCenter on every call, even when initialization is then skipped because
     * it already happened.
     */
    override fun initialize(
        initializationParameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        completionListener: OnCompletionListener?
    ) {
        BraviriaCenter.log(TAG, "[${refId}] Initializing MediationAdapter")
        BraviriaCenter.updateUserPrivacySettings(initializationParameters)

        // The initialized state lives in BraviriaCenter, not in this instance, so a second
        // adapter instance reports success without initializing again.
        if (BraviriaCenter.isInitialized) {
            BraviriaCenter.log(TAG, "[${refId}] MediationAdapter is initialized")
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }

        // Uses the activity's application context first and falls back to the one from
        // MediationAdapterBase. Initialization fails only when both are null.
        val context = activity?.applicationContext ?: applicationContext
        if (context == null) {
            val errMsg = "[${refId}] Couldn't initialize adapter, cause: context is null."
            BraviriaCenter.log(TAG, errMsg)
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, errMsg)
            return
        }

        BraviriaCenter.log(TAG, "[${refId}] initParams: ${initializationParameters?.toString()}")
        if (initializationParameters == null) {
            val errMsg = "[${refId}] Couldn't initialize adapter, cause: MaxAdapterInitializationParameters is null."
            BraviriaCenter.log(TAG, errMsg)
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, errMsg)
            return
        }

        // A missing server parameter bundle, a missing key and an empty string all lead to the
        // same failure below.
        val appId = initializationParameters.serverParameters?.getString("app_id")
        if (appId.isNullOrEmpty()) {
            val errMsg = "[${refId}] Couldn't initialize adapter, cause: app_id is null or empty."
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, errMsg)
            BraviriaCenter.log(TAG, errMsg)
            return
        }

        // runCatching turns any exception thrown during BraviriaCenter.initialize into
        // INITIALIZED_FAILURE, with the exception's message attached.
        runCatching {
            BraviriaCenter.log(TAG, "[${refId}] Start Apptimis SDK initializing")

            BraviriaCenter.initialize(context, appId)

            // If initialize returns without throwing but the center still reports not initialized,
            // MAX receives NOT_INITIALIZED rather than INITIALIZED_FAILURE.
            val status =
                if (BraviriaCenter.isInitialized) MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS else MaxAdapter.InitializationStatus.NOT_INITIALIZED
            val statusMsg = if (BraviriaCenter.isInitialized) "initialized" else "not initialized"
            completionListener?.onCompletion(status, statusMsg)
        }.onFailure {
            val msg = "[${refId}] Couldn't initialize Braviria SDK, cause: ${it.message}"
            BraviriaCenter.log(TAG, msg, it)

            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, msg)
        }
    }

    /**
     * The network SDK version is taken from BraviriaCenter each time rather than stored in this
     * adapter.
     */
    override fun getSdkVersion(): String = BraviriaCenter.sdkVersion

    override fun getAdapterVersion(): String = ADAPTER_VERSION

    /**
     * Checks in order that the SDK is initialized, the parameters are present and the placement id
     * is non-empty. Each failed check is reported through onRewardedAdLoadFailed and returns
     * without starting a load.
     */
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        rewardedListener: MaxRewardedAdapterListener?
    ) {
        if (!BraviriaCenter.isInitialized) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load RewardedAd, cause: Braviria SDK is not initialized yet."
            )
            rewardedListener?.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load RewardedAd, cause: MaxAdapterResponseParameters is null."
            )
            rewardedListener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // The MAX third-party placement id becomes the Braviria instance name for this load.
        rewardedInstanceId = parameters.thirdPartyAdPlacementId
        // A null or empty placement id fails with INVALID_CONFIGURATION, the same error as null
        // parameters.
        if (rewardedInstanceId.isNullOrEmpty()) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load RewardedAd, cause: instanceId is null or empty."
            )
            rewardedListener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        val instanceId = rewardedInstanceId ?: return

        // The request carries the placement id as instanceName, the MAX ad unit id, APPLOVIN as
        // the mediation network, and the bid response with its expiry copied from the MAX
        // parameters.
        val request = AdRequest {
            instanceName = instanceId
            adUnitId = parameters.adUnitId
            mediationNetwork = AdSystem.APPLOVIN
            bidResponse = parameters.bidResponse
            bidExpirationMillis = parameters.bidExpirationMillis
        }

        // auctionId is read back from the built request only for this log line.
        BraviriaCenter.log(
            TAG,
            "[${refId}] Loading RewardedAd ${instanceId}, waterfallId: ${request.auctionId}"
        )

        // The callback captures the local instanceId, so its log lines keep this load's id even if
        // a later load or onDestroy changes the field.
        RewardedAd.load(request, object : RewardedAdLoadCallback {
            override fun onAdLoaded(advertising: RewardedAd) {
                // A load that finishes after onDestroy is released at once, and MAX is not
                // notified.
                if (isDestroyed) {
                    BraviriaCenter.log(
                        TAG,
                        "[${refId}] RewardedAd ${instanceId} was loaded and destroyed."
                    )

                    advertising.release()
                } else {
                    BraviriaCenter.log(
                        TAG,
                        "[${refId}] RewardedAd ${instanceId} loading is success."
                    )

                    // The ad is stored before the listener is called, so a showRewardedAd
                    // triggered from inside onRewardedAdLoaded already finds it.
                    rewardedAd = advertising

                    rewardedListener?.onRewardedAdLoaded()
                }
            }

            override fun onAdLoadFailed(error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] RewardedAd ${instanceId} loading is failed",
                    error
                )

                // After destroy, a failed load is only logged.
                if (!isDestroyed) {
                    rewardedListener?.onRewardedAdLoadFailed(error.toApplovinError())
                }
            }
        })
    }

    /**
     * Each failed check returns after one display-failed call: no stored ad gives NOT_INITIALIZED,
     * an ad without content gives NO_FILL, and a null activity gives MISSING_ACTIVITY.
     */
    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        rewardedListener: MaxRewardedAdapterListener?
    ) {
        // Reads the volatile field once, so the checks and the show call below all use the same ad
        // even if another thread changes the field meanwhile.
        val rewardedAd = rewardedAd

        if (rewardedAd == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't show RewardedAd ${rewardedInstanceId}, cause: ad is null."
            )
            rewardedListener?.onRewardedAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (!rewardedAd.canShowAd()) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't show RewardedAd ${rewardedInstanceId}, cause: there is not content."
            )
            rewardedListener?.onRewardedAdDisplayFailed(MaxAdapterError.NO_FILL)
            return
        }

        if (activity == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't show RewardedAd ${rewardedInstanceId}, cause: Activity is null."
            )
            rewardedListener?.onRewardedAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        // A fresh listener is attached on every show, so its state belongs to that one show.
        rewardedAd.setOnAdShowListener(object : RewardedAdShowListener {
            // Records whether onAdDisplayed fired, so that a failure after the ad reached the
            // screen also closes it on the MAX side.
            private var wasDisplayed = false

            override fun onAdDisplayed(advertising: RewardedAd) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] RewardedAd ${rewardedInstanceId} was displayed"
                )

                wasDisplayed = true

                rewardedListener?.onRewardedAdDisplayed()
            }

            override fun onAdClicked(advertising: RewardedAd) {
                BraviriaCenter.log(TAG, "[${refId}] RewardedAd ${rewardedInstanceId} was clicked")

                rewardedListener?.onRewardedAdClicked()
            }

            override fun onAdHidden(advertising: RewardedAd) {
                BraviriaCenter.log(TAG, "[${refId}] RewardedAd ${rewardedInstanceId} was closed")

                rewardedListener?.onRewardedAdHidden()
            }

            override fun onAdDisplayFailed(advertising: RewardedAd, error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] RewardedAd ${rewardedInstanceId} displaying is failed",
                    error
                )

                rewardedListener?.onRewardedAdDisplayFailed(error.toApplovinError())

                // Example: if the ad is displayed and then fails mid-show, MAX gets display-failed
                // followed by hidden. If it fails before being displayed, MAX gets only
                // display-failed.
                if (wasDisplayed) {
                    rewardedListener?.onRewardedAdHidden()
                }
            }

            override fun onRewarded(advertising: RewardedAd) {
                BraviriaCenter.log(TAG, "[${refId}] RewardedAd ${rewardedInstanceId} was rewarded")

                // Passes the reward value when it is non-null, and otherwise the default from
                // MaxRewardImpl.createDefault().
                rewardedListener?.onUserRewarded(reward ?: MaxRewardImpl.createDefault())
            }
        })

        BraviriaCenter.log(
            TAG,
            "[${refId}] RewardedAd ${rewardedInstanceId} try to show content"
        )

        // show is called only after the listener is attached, so even the first display event
        // reaches MAX.
        rewardedAd.show(activity)
    }

    /**
     * Follows the rewarded load step for step: the same checks in the same order, the same request
     * fields and the same handling of destroy in the callbacks.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        interstitialListener: MaxInterstitialAdapterListener?
    ) {
        if (!BraviriaCenter.isInitialized) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load InterstitialAd, cause: Braviria SDK is not initialized yet."
            )
            interstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load InterstitialAd, cause: MaxAdapterResponseParameters is null."
            )
            interstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // The same placement-id rule applies as on the rewarded path: null or empty fails with
        // INVALID_CONFIGURATION.
        interstitialInstanceId = parameters.thirdPartyAdPlacementId
        if (interstitialInstanceId.isNullOrEmpty()) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load InterstitialAd, cause: instanceId is null or empty."
            )
            interstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        val instanceId = interstitialInstanceId ?: return

        val request = AdRequest {
            instanceName = instanceId
            adUnitId = parameters.adUnitId
            mediationNetwork = AdSystem.APPLOVIN
            bidResponse = parameters.bidResponse
            bidExpirationMillis = parameters.bidExpirationMillis
        }

        BraviriaCenter.log(
            TAG,
            "[${refId}] Loading InterstitialAd ${instanceId}, waterfallId: ${request.auctionId}"
        )
        // The callback closes over the local instanceId, so its log lines name this load's
        // placement.
        InterstitialAd.load(request = request, object : InterstitialAdLoadCallback {
            override fun onAdLoaded(advertising: InterstitialAd) {
                // This log runs before the destroy check, so a load that completes after destroy
                // is still recorded.
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] InterstitialAd ${instanceId} loading is success, isDestroyed: ${isDestroyed}"
                )

                // A load that completes after onDestroy is released, not stored or forwarded.
                if (isDestroyed) {
                    advertising.release()
                    return
                }

                // The ad is stored before onInterstitialAdLoaded, so a show requested from inside
                // that callback finds it.
                interstitialAd = advertising

                interstitialListener?.onInterstitialAdLoaded()
            }

            override fun onAdLoadFailed(error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] InterstitialAd ${instanceId} loading is failed",
                    error
                )

                // After destroy, a failed load is only logged.
                if (!isDestroyed) {
                    interstitialListener?.onInterstitialAdLoadFailed(error.toApplovinError())
                }
            }
        })
    }

    /**
     * Uses the same three checks and error codes as showRewardedAd: no ad gives NOT_INITIALIZED,
     * no content gives NO_FILL, and a missing activity gives MISSING_ACTIVITY.
     */
    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        interstitialListener: MaxInterstitialAdapterListener?
    ) {
        // A single read of the volatile field keeps the checks and show consistent if a load or
        // onDestroy runs at the same time.
        val interstitialAd = interstitialAd

        if (interstitialAd == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't show InterstitialAd ${interstitialInstanceId}, cause: ad is null."
            )
            interstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (!interstitialAd.canShowAd()) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't show InterstitialAd ${interstitialInstanceId}, cause: there is not content."
            )
            interstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL)
            return
        }

        if (activity == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't show InterstitialAd ${interstitialInstanceId}, cause: Activity is null."
            )
            interstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        interstitialAd.setOnAdShowListener(object : InterstitialAdShowListener {
            // Set only by onAdDisplayed on this show's listener.
            private var wasDisplayed = false

            override fun onAdDisplayed(advertising: InterstitialAd) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] InterstitialAd ${interstitialInstanceId} was displayed"
                )

                wasDisplayed = true

                interstitialListener?.onInterstitialAdDisplayed()
            }

            override fun onAdClicked(advertising: InterstitialAd) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] InterstitialAd ${interstitialInstanceId} was clicked"
                )

                interstitialListener?.onInterstitialAdClicked()
            }

            override fun onAdHidden(advertising: InterstitialAd) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] InterstitialAd ${interstitialInstanceId} was closed"
                )

                interstitialListener?.onInterstitialAdHidden()
            }

            override fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] InterstitialAd ${interstitialInstanceId} displaying is failed",
                    error
                )

                interstitialListener?.onInterstitialAdDisplayFailed(error.toApplovinError())

                // Example: a display followed by a failure gives MAX display-failed and then
                // hidden, so MAX does not see the interstitial as still open.
                if (wasDisplayed) {
                    interstitialListener?.onInterstitialAdHidden()
                }
            }
        })

        BraviriaCenter.log(
            TAG,
            "[${refId}] InterstitialAd ${interstitialInstanceId} try to show content"
        )
        // The listener was set just above, so no display event from this call is missed.
        interstitialAd.show(activity)
    }

    /**
     * Checks in order: SDK initialized, parameters, format, activity, placement id, then a
     * supported size. Unlike the full-screen formats, the activity is needed at load time because
     * the banner view is built from it.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters?,
        format: MaxAdFormat?,
        activity: Activity?,
        adViewListener: MaxAdViewAdapterListener?
    ) {
        if (!BraviriaCenter.isInitialized) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load BannerView, cause: Braviria SDK is not initialized yet."
            )
            adViewListener?.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load BannerView, cause: MaxAdapterResponseParameters is null."
            )
            adViewListener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        if (format == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load BannerView, cause: MaxAdFormat is null."
            )
            adViewListener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // This log prints bannerInstanceId before this call sets it, so it shows the previous
        // load's id, or null.
        if (activity == null) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load BannerView ${bannerInstanceId}, cause: Activity is null."
            )
            adViewListener?.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        bannerInstanceId = parameters.thirdPartyAdPlacementId
        if (bannerInstanceId.isNullOrEmpty()) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load BannerView, cause: instanceId is null or empty."
            )
            adViewListener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        val instanceId = bannerInstanceId ?: return

        // An unsupported format, such as INTERSTITIAL, makes toAptAdSize throw, and the exception
        // becomes INVALID_CONFIGURATION.
        val aptAdSize = try {
            format.toAptAdSize()
        } catch (e: Exception) {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Couldn't load BannerView, cause: $e"
            )

            adViewListener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        BraviriaCenter.log(
            TAG,
            "[${refId}] Loading BannerView ${instanceId}"
        )

        // A missing ad unit id becomes an empty string, and the size is fixed when the view is
        // built.
        val bannerView = BraviriaBannerView(
            activity,
            adUnitId = parameters.adUnitId.orEmpty(),
            adSize = aptAdSize
        )
        // This listener passes banner events to MAX as long as the view lives. Only the two load
        // events check isDestroyed.
        bannerView.setAdListener(object : BannerAdListener {
            // The flag belongs to this banner view, not to the adapter.
            private var wasDisplayed = false

            override fun onAdLoaded(view: BraviriaBannerView) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] BannerView ${instanceId} loading is success, isDestroyed: ${isDestroyed}"
                )

                // A banner that loads after destroy is not given to MAX. The view itself is
                // destroyed by onDestroy through the bannerView field.
                if (!isDestroyed) {
                    adViewListener?.onAdViewAdLoaded(view)
                }
            }

            // Uses the captured instanceId, like onAdLoaded, so the log names this load's
            // placement.
            override fun onAdLoadFailed(view: BraviriaBannerView, error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] BannerView ${instanceId} loading is failed",
                    error
                )

                if (!isDestroyed) {
                    adViewListener?.onAdViewAdLoadFailed(error.toApplovinError())
                }
            }

            // From here on, logs read bannerInstanceId from the field, which holds the latest
            // load's id and is null after onDestroy.
            override fun onAdDisplayed(view: BraviriaBannerView) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] BannerView ${bannerInstanceId} was displayed",
                )

                wasDisplayed = true

                adViewListener?.onAdViewAdDisplayed()
            }

            override fun onAdDisplayFailed(view: BraviriaBannerView, error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] BannerView ${bannerInstanceId} displaying is failed",
                    error
                )

                adViewListener?.onAdViewAdDisplayFailed(error.toApplovinError())

                // Example: if the banner was displayed and then failed, MAX gets display-failed
                // followed by hidden. If it failed before display, MAX gets only display-failed.
                if (wasDisplayed) {
                    adViewListener?.onAdViewAdHidden()
                }
            }

            override fun onAdHidden(view: BraviriaBannerView) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] BannerView ${bannerInstanceId} was closed"
                )

                adViewListener?.onAdViewAdHidden()
            }

            override fun onAdClicked(view: BraviriaBannerView) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] BannerView ${bannerInstanceId} was clicked"
                )

                adViewListener?.onAdViewAdClicked()
            }

            // Leaving the application is logged only; no MAX callback is made for it.
            override fun onAdLeftApplication(view: BraviriaBannerView) {
                BraviriaCenter.log(
                    TAG,
                    "[${refId}] BannerView ${bannerInstanceId} application left"
                )
            }
        })

        // Banner options are passed as a map whose keys match the AdRequest fields used for
        // full-screen ads. The ad unit id and size were already given to the constructor.
        bannerView.load(mapOf(
            "instanceName" to instanceId,
            "mediationNetwork" to AdSystem.APPLOVIN,
            "bidResponse" to parameters.bidResponse,
            "bidExpirationMillis" to parameters.bidExpirationMillis,
        ))

        // The view is stored after load is started, so onDestroy can destroy it whether or not the
        // load has finished.
        this.bannerView = bannerView
    }

    /**
     * Maps MAX banner formats to Braviria sizes: BANNER to BANNER, MREC to MEDIUM_RECTANGLE,
     * LEADER to LEADERBOARD.
     */
    @Throws(IllegalArgumentException::class)
    private fun MaxAdFormat.toAptAdSize(): BraviriaAdSize {
        return when (this) {
            MaxAdFormat.BANNER -> BraviriaAdSize.BANNER
            MaxAdFormat.MREC -> BraviriaAdSize.MEDIUM_RECTANGLE
            MaxAdFormat.LEADER -> BraviriaAdSize.LEADERBOARD
            else -> {
                // Every other format throws. loadAdViewAd catches this and reports
                // INVALID_CONFIGURATION.
                throw (IllegalArgumentException("Invalid ad format: $this"))
            }
        }
    }

    /**
     * Sets the flag first, so any load callback that races with teardown drops its result. It then
     * clears the ids, and for each format releases or destroys the stored object before nulling
     * the field.
     */
    override fun onDestroy() {
        isDestroyed = true

        BraviriaCenter.log(TAG, "[${refId}] onDestroy called")

        rewardedInstanceId = null
        interstitialInstanceId = null
        bannerInstanceId = null

        rewardedAd?.let {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Destroy RewardedAd: isReady - ${it.canShowAd()}"
            )

            // The show listener is detached before release, so no further show events from this ad
            // reach the MAX listener.
            it.setOnAdShowListener(null)
            it.release()
        }
        rewardedAd = null

        interstitialAd?.let {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Destroy InterstitialAd: isReady - ${it.canShowAd()}"
            )

            it.setOnAdShowListener(null)
            it.release()
        }
        interstitialAd = null

        bannerView?.let {
            BraviriaCenter.log(
                TAG,
                "[${refId}] Destroy BannerView."
            )

            // Banners are destroyed rather than released, and their listener is left attached. The
            // load events in that listener check isDestroyed.
            it.destroy()
        }
        bannerView = null
    }

    private companion object {
        /**
         * The log tag passed to every BraviriaCenter.log call in this class.
         */
        private const val TAG = "BraviriaMaxAdapter"

        /**
         * The value getAdapterVersion reports to MAX.
         */
        private const val ADAPTER_VERSION = "0.2.2"
    }
}
