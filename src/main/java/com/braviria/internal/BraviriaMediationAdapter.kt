/*
 * Connects a mediation layer to the Braviria SDK. Setup, debug and privacy calls go straight to
 * the SDK or to MediationSettings, while revenue tracking uses managers that are injected only
 * once the SDK's init callback fires. Injection assigns the config, event and session components
 * and then launches an impression listening task on the adapter's own coroutine scope. Callers can
 * register an impression activator at any time, and it runs at once only if ready is already true.
 */
package com.braviria.internal

import android.content.Context
import com.braviria.Braviria
import com.braviria.internal.mediation.MediationAdapter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("unused")
public class BraviriaMediationAdapter : MediationAdapter, DiProvider, CoroutineScope {
    /**
     * These lateinit fields are assigned only by injectDependencies, so reading one before the SDK
     * finishes initializing throws UninitializedPropertyAccessException.
     */
    internal lateinit var configManager: ConfigManager
    private lateinit var sessionManager: SessionManager
    private lateinit var eventsTracker: EventTracker
    internal var impressionActivator: (() -> Unit)? = null

    /**
     * SupervisorJob keeps one failed child, such as the impression listening task, from cancelling the
     * adapter's other coroutines.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() +
        CoroutineName("MediationAdapter") +
        Threading.defaultDispatcher.value

    override val di: DiComponent
        get() = ComponentProvider.component
    private val sdk = Braviria.getInstance()
    internal val ready = AtomicBoolean(false)

    init {
        // Dependencies are only available once the SDK has finished initializing.
        sdk.runOnInit { injectDependencies(this) }
    }

    override val version: String
        get() = sdk.version

    /**
     * Sets both the SDK config flag and the shared logger, so debug output follows a single call.
     */
    override fun enableDebug(enabled: Boolean) {
        sdk.getConfig().debugEnabled = enabled
        CompositeLogger.setEnabled(enabled)
    }

    @Throws(SdkException::class)
    override fun initialize(
        context: Context,
        appKey: String,
    ) {
        sdk.initialize(context, appKey)
    }

    override fun isInitialized(): Boolean = sdk.isInitialized

    override fun setAgeRestrictedUser(ageRestricted: Boolean) {
        MediationSettings.isAgeRestrictedUser = ageRestricted
    }

    override fun setConsent(consent: Boolean) {
        MediationSettings.tcfGdprApplies = consent
    }

    override fun setConsentString(value: String) {
        MediationSettings.consentString = value
    }

    override fun setDoNotSell(doNotSell: Boolean) {
        // The strings differ only in the third character, which is Y when doNotSell is true and N
        // when it is false.
        MediationSettings.usPrivacyConsentString = if (doNotSell) "1YY-" else "1YN-"
    }

    override fun setImpressionListeningActivator(onActivate: () -> Unit) {
        impressionActivator = onActivate
        // If ready is still false, the activator is only stored in impressionActivator and does
        // not run here.
        if (ready.get()) {
            onActivate()
        }
    }

    override fun trackRevenue(
        eventName: String,
        revenue: Double,
        params: Params,
    ) {
        // The managers below are lateinit, so calls are dropped and logged while the SDK reports
        // itself uninitialized.
        if (!sdk.isInitialized) {
            AdsLogger.CORE.log { trackEventSkippedMessage() }
            return
        }
        // The session stats and last revenue are updated before the event is tracked.
        sessionManager.updateSessionStats(revenue)
        sessionManager.lastRevenue = RevenueInfo(revenue, params)
        eventsTracker.track(Event(eventName, params, 6))
    }

    override fun log(message: String, throwable: Throwable?) {
        if (throwable == null) {
            AdsLogger.ADAPTER.log(message = { formatMessage(message) })
        } else {
            AdsLogger.ADAPTER.logError(throwable, message = { formatErrorMessage(message) })
        }
    }

    private companion object {
        fun injectDependencies(adapter: BraviriaMediationAdapter) {
            // The cast throws ClassCastException if the provided component is not an AppComponent.
            with(ComponentProvider.component as AppComponent) {
                adapter.configManager = configManagerProvider.get()
                adapter.eventsTracker = eventTrackerDelegate.get()
                adapter.sessionManager = sessionManagerProvider.get()
            }
            // The impression listening task runs only after all three dependencies are assigned.
            adapter.launch {
                ImpressionListeningTask(adapter).run()
            }
        }

        fun trackEventSkippedMessage() = "MediationAdapter skipped trackEvent, cause: SDK is not initialized."

        fun formatMessage(message: String) = message

        fun formatErrorMessage(message: String) = message
    }
}
