/*
 * Singleton around one Braviria MediationAdapter that initializes the SDK, forwards AppLovin
 * privacy settings to it and relays MAX revenue events into it. The SDK can request impression
 * listening through an activator callback before or after initialize stores the AppLovin
 * communicator. A flag remembers an early request so initialize can replay it. Subscription to the
 * "max_revenue_events" topic happens at most once, guarded by an atomic flag. Incoming messages
 * are dropped until the SDK reports itself initialized.
 */
package com.elneren.adapters.custom.braviria

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.braviria.internal.mediation.MediationAdapter
import com.braviria.internal.SdkException
import java.util.concurrent.atomic.AtomicBoolean

object BraviriaCenter : AppLovinCommunicatorSubscriber {
    /**
     * Created on first access to the object; the activator lets the SDK trigger revenue
     * subscription whenever it decides to.
     */
    private val mediationAdapter = MediationAdapter.newAdapter().apply {
        setImpressionListeningActivator {
            onActivateImpressionListening()
        }
    }
    val sdkVersion: String = mediationAdapter.version

    /**
     * Both checks are needed: if the SDK was initialized without going through initialize here,
     * this stays false.
     */
    val isInitialized: Boolean
        get() = wasInitCalled && mediationAdapter.isInitialized()

    @Volatile
    private var communicator: AppLovinCommunicator? = null

    /**
     * Records an activation request that arrived while communicator was still null, so initialize
     * can replay it.
     */
    @Volatile
    private var wasActivateImpressionCalled = false

    @Volatile
    private var wasInitCalled = false

    /**
     * Keeps subscribe to one call even if the activator callback and initialize run at the same
     * time.
     */
    private val isImpressionListeningActive = AtomicBoolean(false)

    /**
     * A unique string that identifies this instance of [AppLovinCommunicatorSubscriber].
     */
    override fun getCommunicatorId(): String {
        return "braviria"
    }

    /**
     * Initializes the Braviria SDK with the provided context and app key.
     *
     * @param context The application context.
     * @param appKey The Braviria application key.
     * @throws SdkException If the SDK initialization fails.
     */
    @Throws(SdkException::class)
    fun initialize(context: Context, appKey: String) {
        // Set before the early return, so a repeat call still marks this object as initialized.
        wasInitCalled = true
        // Lock-free fast path; the same conditions are checked again inside the synchronized
        // block.
        if (mediationAdapter.isInitialized() && communicator != null) {
            return
        }
        synchronized(this) {
            if (communicator == null) {
                communicator = AppLovinCommunicator.getInstance(context)
                // Replays an activation that came in before any communicator existed.
                if (wasActivateImpressionCalled) {
                    onActivateImpressionListening()
                }
            }
            // If this throws SdkException, communicator stays set, so a later call retries only
            // the SDK initialization.
            if (!mediationAdapter.isInitialized()) {
                mediationAdapter.initialize(context, appKey)
            }
        }
    }

    /**
     * Updates the user privacy settings based on the provided initialization parameters.
     *
     * @param parameters The initialization parameters containing user privacy information.
     */
    fun updateUserPrivacySettings(parameters: MaxAdapterInitializationParameters?) {
        // Null parameters change nothing, and each setting is forwarded only when non-null, so
        // unset values leave the SDK's current state alone.
        parameters?.let {
            parameters.hasUserConsent()?.let { hasUserConsent ->
                mediationAdapter.setConsent(hasUserConsent)
            }
            parameters.consentString?.let { consentString ->
                mediationAdapter.setConsentString(consentString)
            }
            parameters.isDoNotSell?.let { doNotSell ->
                mediationAdapter.setDoNotSell(doNotSell)
            }
            // Any Throwable from reading or applying the age flag is swallowed; the consent
            // settings above remain applied.
            try {
                parameters.isAgeRestrictedUser?.let { isAgeRestrictedUser ->
                    mediationAdapter.setAgeRestrictedUser(isAgeRestrictedUser)
                }
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Activates impression tracking for ads.
     */
    private fun onActivateImpressionListening() {
        wasActivateImpressionCalled = true
        // With no communicator yet, only the flag is set and initialize performs the subscription
        // later.
        communicator?.let {
            if (isImpressionListeningActive.compareAndSet(false, true)) {
                it.subscribe(this, "max_revenue_events")
            }
        }
    }

    /**
     * Handles received messages from the AppLovin Communicator.
     *
     * @param message The received message containing revenue data.
     */
    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        // Messages that arrive before SDK initialization are discarded, not queued.
        if (!mediationAdapter.isInitialized()) {
            return
        }

        message?.let {
            if (message.topic == "max_revenue_events") {
                // Missing string keys become "", and a missing "revenue" reads as 0.0 from
                // Bundle.getDouble. Revenue is sent both as the revenue argument and as
                // revenueSum, with the currency fixed to USD.
                message.messageData?.also { data ->
                    mediationAdapter.trackRevenue(
                        eventName = "applovin_view",
                        revenue = data.getDouble("revenue"),
                        params = mapOf(
                            "currency" to "USD",
                            "mediationNetwork" to "applovin",
                            "id" to data.getString("id", ""),
                            "idCreative" to data.getString("creative_id", ""),
                            "idMaxAdUnit" to data.getString("max_ad_unit_id", ""),
                            "thirdPartyPlacement" to data.getString(
                                "third_party_ad_placement_id", ""
                            ),
                            "networkName" to data.getString("network_name", ""),
                            "networkPlacement" to data.getString("network_placement", ""),
                            "adFormat" to data.getString("ad_format", ""),
                            "revenueSum" to data.getDouble("revenue"),
                            "revenueEvent" to data.getString("revenue_event", ""),
                            "revenuePrecision" to data.getString("precision", ""),
                            "revenueCountryCode" to data.getString("country_code", ""),
                            "customSdkNetworkName" to data.getString(
                                "custom_sdk_network_name", ""
                            ),
                            "videoView" to data.getString("video_view", ""),
                            "userSegment" to data.getString("user_segment", ""),
                        ),
                    )
                }
            }
        }
    }

    /**
     * The tag and message are joined with a space: log("Init", "done") sends "Init done".
     */
    fun log(tag:String, message: String, error: Throwable? = null) {
        mediationAdapter.log("$tag $message", throwable = error)
    }
}
