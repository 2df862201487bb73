/*
 * Implements the SDK entry point. It is also the coroutine scope for the SDK's background work.
 * initialize validates the key and eagerly creates the SDK thread. It then injects dependencies
 * through AppComponentHolder and queues startup work on that thread. Callbacks given to runOnInit
 * before initialization are held in pendingCallbacks, and runPendingCallbacks is launched once the
 * initialized flag is set. Nothing in this class assigns the lateinit fields except through
 * inject(this).
 */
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

    /**
     * Read from ComponentProvider on every access, not cached here.
     */
    override val di: DiComponent
        get() = ComponentProvider.component

    private val params = BraviriaParams()

    override fun getParams(): BraviriaParams = params

    private val config = BraviriaConfig()

    override fun getConfig(): BraviriaConfig = config

    override val version: String = "0.2.2"

    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its siblings; launches
     * without an explicit dispatcher run on the single SDK thread.
     */
    override val coroutineContext =
        SupervisorJob() + Threading.singleThreadDispatcher.value + CoroutineName("BraviriaSDK")

    /**
     * Set only at the end of the synchronized block in initialize.
     */
    internal val initialized = AtomicBoolean(false)
    override val isInitialized: Boolean get() = initialized.get()

    internal lateinit var context: Context

    /**
     * Uses a double check: the first unlocked check skips the lock after success, and the second
     * catches a caller that finished while this one waited. A key or thread error rethrows with
     * initialized still false, so a later call can try again.
     */
    @Throws(SdkException::class)
    override fun initialize(context: Context, appKey: String) {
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
                AppKeyValidator.validate(appKey)
            } catch (e: SdkException) {
                AdsLogger.CORE.error(e) { getKeyValidationError() }
                throw e
            }

            // Thread init eagerly on caller thread. Other operations executed in background.
            try {
                // Submitting a task forces the lazy dispatcher, and its thread, into existence
                // here on the caller's thread.
                Threading.singleThreadDispatcher.value.executor.execute(::logThreadCreated)
            } catch (e: Throwable) {
                AdsLogger.CORE.error(e) { getThreadCreateErrorMessage() }
                throw e
            }

            val start = System.currentTimeMillis()
            // debugEnabled is nullable; only an explicit true turns logging on.
            CompositeLogger.setEnabled(config.debugEnabled == true)

            AdsLogger.CORE.debug { getInitStartMessage() }

            // The Application cast below requires this context to be an Application, otherwise it
            // throws.
            this.context = context.applicationContext ?: context
            AppComponentHolder.getComponent(
                this.context as Application,
                appKey,
                config,
                params
            ).inject(this)

            CompositeLogger.addLogger(remoteLogger)

            // A failed OMID activation is only logged at debug level; initialization continues.
            if (!omidManager.activate(context)) {
                AdsLogger.CORE.debug { getOmidErrorMessage() }
            }

            // Everything in this block runs later on the SDK thread, possibly after initialize has
            // returned.
            launch {
                configManager.launch { RemoteConfigFetcher(configManager).run() }

                // "install" is tracked only when the key is absent and the commit succeeds: first
                // run records it, later runs find the key; a failed commit tracks nothing and
                // retries next initialization.
                if (!appInfo.preferences.value.contains("appInstallTimestamp") &&
                    appInfo.preferences.value.edit()
                        .putLong("appInstallTimestamp", System.currentTimeMillis())
                        .commit()
                ) {
                    eventTracker.track(Event("install"))
                }

                adsCenter.launch(block = AdsLoader(adsCenter))
                adsCenter.launch(block = AdsRefresher(adsCenter))
                eventTracker.launch(block = QueueCleanupTask(eventTracker))

                launch { observeConfig() }
                launch(Threading.mainDispatcher.value) {
                    SessionEvents.events.collect(SessionStateCollector(this@BraviriaImpl))
                }
            }

            // Set once the startup block is queued, not finished, so isInitialized being true does
            // not mean background startup is done.
            initialized.set(true)

            launch { runPendingCallbacks() }

            // Measures only the synchronous part; the launched work is not included.
            val elapsed = System.currentTimeMillis() - start
            AdsLogger.CORE.debug { getInitFinishedMessage(elapsed) }
        }
    }

    /**
     * The check happens under the pendingCallbacks lock: before initialization the block is
     * queued, afterwards it runs at once on the caller's thread, outside the lock.
     */
    override fun runOnInit(block: () -> Unit) {
        synchronized(pendingCallbacks) {
            if (!isInitialized) {
                pendingCallbacks.add(block)
                return
            }
        }
        block()
    }

    internal lateinit var sessionManager: SessionManager
    /**
     * Guarded by synchronizing on the list itself.
     */
    internal val pendingCallbacks = mutableListOf<() -> Unit>()

    internal lateinit var sendingQueue: MessageSender
    internal lateinit var remoteLogger: RemoteLogger
    internal lateinit var configManager: ConfigManager
    internal lateinit var adsCenter: AdsCenter
    internal lateinit var omidManager: OmidManager
    internal lateinit var appInfo: AppInfo
    internal lateinit var eventTracker: EventTracker
}
