package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.Braviria
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class BraviriaImpl : Braviria, CoroutineScope, DiProvider {
    companion object {
        fun getAlreadyInitializedMessage(): String = "Braviria SDK is already initialized. Ignore call."
        fun getAlreadyInitializedIgnoredMessage(): String = "Braviria SDK is already initialized. Ignore call."
        fun getKeyValidationError(): String = "Couldn't validate app key"
        fun logThreadCreated() = AdsLogger.CORE.debug { getThreadCreatedMessage() }
        fun getThreadCreatedMessage(): String = "Braviria thread was created"
        fun getThreadCreateErrorMessage(): String = "Couldn't create Braviria thread try initialize SDK later"
        fun getInitStartMessage(): String = "Braviria SDK - start initialization"
        fun getOmidErrorMessage(): String = "Couldn't activate Omid SDK"
        fun getInitFinishedMessage(elapsed: Long): String = "Braviria SDK - initialization has finished: ${elapsed}ms"
    }

    override val di: DiComponent
        get() = ComponentProvider.getComponent()

    private val params = BraviriaParams()

    override fun getParams(): BraviriaParams = params

    private val config = BraviriaConfig()

    override fun getConfig(): BraviriaConfig = config

    override val version: String = "0.2.2"

    /**
     * SupervisorJob keeps one failing child from cancelling the other SDK coroutines.
     */
    override val coroutineContext =
        SupervisorJob() + Threading.singleThreadDispatcher.value + CoroutineName("BraviriaSDK")

    private val initialized = AtomicBoolean(false)
    override val isInitialized: Boolean get() = initialized.get()

    private lateinit var appContext: Context

    @Throws(SdkException::class)
    override fun initialize(context: Context, appKey: String) {
        // Lock-free fast path; the check is repeated inside the lock so two racing calls cannot
        // both initialize.
        if (initialized.get()) {
            AdsLogger.CORE.warn { getAlreadyInitializedMessage() }
            return
        }

        synchronized(this) {
            if (initialized.get()) {
                AdsLogger.CORE.warn { getAlreadyInitializedIgnoredMessage() }
                return
            }

            try {
                // An invalid key is rethrown before any state is set up, so a later call can
                // retry.
                AppKeyValidator.validate(appKey)
            } catch (w: SdkException) {
                AdsLogger.CORE.error(w) { getKeyValidationError() }
                throw w
            }

            // Thread init eagerly on caller thread. Other operations executed in background.
            try {
                // Touching the lazy dispatcher here creates its thread on the caller, so a
                // creation failure is thrown to the caller.
                Threading.singleThreadDispatcher.value.executor.execute(::logThreadCreated)
            } catch (e: Throwable) {
                AdsLogger.CORE.error(e) { getThreadCreateErrorMessage() }
                throw e
            }

            val start = System.currentTimeMillis()
            // A null debugEnabled counts as disabled.
            CompositeLogger.instance.setEnabled(config.debugEnabled == true)

            AdsLogger.CORE.debug { getInitStartMessage() }

            appContext = context.applicationContext ?: context
            // The cast assumes the context resolves to an Application. inject fills the lateinit
            // fields below, so it must run before they are used.
            ComponentFactory.create(
                appContext as Application,
                appKey,
                config,
                params
            ).inject(this)

            CompositeLogger.addLogger(remoteLogger)

            if (!omidManager.activate(context)) {
                AdsLogger.CORE.debug { getOmidErrorMessage() }
            }

            launch {
                configManager.launch(block = RemoteConfigFetcher(configManager))

                // The install event is tracked only when the timestamp is absent and the
                // synchronous commit succeeds, so it fires at most once per stored preferences.
                if (!appInfo.preferences.value.contains("appInstallTimestamp") &&
                    appInfo.preferences.value.edit()
                        .putLong("appInstallTimestamp", System.currentTimeMillis())
                        .commit()
                ) {
                    eventTracker.track(TrackingEvent("install"))
                }

                adsCenter.launch(block = AdsLoader(adsCenter))
                adsCenter.launch(block = AdsRefresher(adsCenter))
                eventTracker.launch(block = EventTrackingTask(eventTracker))

                launch(block = ObserveConfigLambda(this@BraviriaImpl))
                // Session events are collected on the main dispatcher.
                launch(Threading.mainDispatcher.value) {
                    SharedEvents.events.collect(SessionStateCollector(this@BraviriaImpl))
                }
            }

            // Set while still holding the lock, after the background work is launched, so pending
            // callbacks see an initialized SDK.
            initialized.set(true)

            launch(block = RunPendingCallbacks(this@BraviriaImpl))

            // Covers only the synchronous part; the launched work may still be running.
            val elapsed = System.currentTimeMillis() - start
            AdsLogger.CORE.debug { getInitFinishedMessage(elapsed) }
        }
    }

    private lateinit var threadPool: SessionManager
    private val pendingCallbacks = mutableListOf<() -> Unit>()

    private lateinit var storage: MessageSender
    private lateinit var remoteLogger: ExternalLogger
    private lateinit var configManager: ConfigManager
    private lateinit var adsCenter: AdsCenter
    private lateinit var omidManager: OmidManager
    private lateinit var appInfo: AppInfo
    private lateinit var eventTracker: EventTracker
}
