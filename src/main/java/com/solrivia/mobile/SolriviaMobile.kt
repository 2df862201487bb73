/*
 * Static entry point of the SDK. Callers initialize it once with a context and params, then
 * request flags and bid tokens, send events and set privacy or custom properties. Initialization
 * builds a JavaScript engine wired to Android-backed modules that share one Fetch and one log
 * service. It wraps that engine in SolriviaMobileInternal and caches the instance, and most later
 * calls delegate to it. Callback variants run on a main-thread coroutine scope that is recreated
 * after cancellation. Calls made before initialization or after onDestroy find no instance, so
 * they do nothing or yield null or an empty token.
 */
package com.solrivia.mobile

import android.app.Application
import android.content.Context

import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.LogSource

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SolriviaMobile {
    /**
     * Read through SolriviaMobileInternal's static getter, so it needs no instance and works
     * before initialize.
     */
    @JvmStatic
    val VERSION: String
        get() = SolriviaMobileInternal.getVERSION()

    /**
     * Null until the first initialize and again after onDestroy; whether it is set decides if the
     * public calls do anything.
     */
    private var solriviaMobileInternal: SolriviaMobileInternal? = null

    /**
     * Prints exceptions thrown in launched callbacks; with the SupervisorJob, one failed launch
     * does not cancel the scope or its other launches.
     */
    private val crashHandler =
        CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }

    /**
     * Volatile so that a scope swapped by ensureScope or onDestroy is seen by other threads.
     */
    @Volatile
    private var scope: CoroutineScope = newScope()

    /**
     * The Main dispatcher means every callback-style API runs its suspended work and its callback
     * on the main thread.
     */
    private fun newScope(): CoroutineScope =
        CoroutineScope(Dispatchers.Main + CoroutineName(name = "SolriviaMobile") + SupervisorJob() + crashHandler)

    // Replaces the scope if it was cancelled.
    @Synchronized
    private fun ensureScope(): CoroutineScope {
        if (!scope.isActive) scope = newScope()
        return scope
    }

    @JvmStatic
    fun isInitialized(): Boolean = solriviaMobileInternal?.isInitialized == true

    @JvmStatic
    fun setSdkPlugin(sdkPlugin: SdkPlugin) {
        // Kept in the shared holder; initialize reads it only when first building
        // AndroidDeviceDataService, so set it before the first initialize.
        InitParamsHolder.sdkPlugin = sdkPlugin
    }

    @JvmStatic
    @JvmOverloads
    fun sendEvent(eventName: String, params: Map<String, Any?>? = null, source: LogSource = LogSource.JS): Unit? =
        solriviaMobileInternal?.sendEvent(eventName, params, source)

    @JvmStatic
    fun getFlag(key: String, callback: (String?) -> Unit) {
        // The callback receives null when no instance exists.
        ensureScope().launch {
            callback(solriviaMobileInternal?.getFlag(key))
        }
    }

    @JvmStatic
    fun initialize(context: Context, initParams: InitParams, callback: (InitResult) -> Unit) {
        ensureScope().launch {
            callback(initialize(context, initParams))
        }
    }

    @JvmStatic
    suspend fun initialize(context: Context, initParams: InitParams): InitResult = with(context) {
        // The application context is used throughout, so the cached services do not hold a
        // short-lived Activity context.
        val appContext = applicationContext
        // Unregistered first, so repeated calls keep the tracker registered once.
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(ForegroundActivityTracker)
        (appContext as? Application)?.registerActivityLifecycleCallbacks(ForegroundActivityTracker)
        // Builds the engine graph only when no instance is cached; a repeat call reuses it and
        // only runs init again, so a new sdkPlugin or context takes effect only after onDestroy.
        val solriviaMobileInternal = solriviaMobileInternal ?: run {
            val appDataService = AndroidAppDataService(appContext, InitParamsHolder)
            val webViewChannel = DefaultWebViewChannel()
            // This Fetch serves both the JS modules and the log transport, and the one LogService
            // is shared by the bundle source and the engine.
            val fetch = Fetch()
            val service: LogService = FetchLogService(FetchLogTransport(fetch))
            val jsEngine = createJavaScriptEngine(
                context = appContext,
                javaScriptModules = JavaScriptModules(
                    fetch = fetch,
                    appDataService = appDataService,
                    deviceDataService = DeviceDataServiceModule(
                        AndroidDeviceDataService(appContext, InitParamsHolder.sdkPlugin),
                    ),
                    adDialog = DefaultAdDialog(AndroidAdDialog(appContext, webViewChannel)),
                    localStorage = AndroidLocalStorage(appContext),
                    deviceContextService = AndroidDeviceContextService(appContext),
                    application = AndroidApplication(appContext),
                    webViewChannel = webViewChannel,
                    storeKit = NoOpStoreKit(),
                    adAttributionKit = NoOpAdAttributionKit(),
                ),
                bundleSource = JSBundleSource(appContext.cacheDir.absolutePath, appDataService, service),
                logService = service,
                logContextProvider = logContextFromAppData(appDataService),
            )
            Initialization(jsEngine).let {
                SolriviaMobileInternal(it, InitParamsHolder, jsEngine)
            }
        }.also {
            // Cached before init runs, so calls made while init is suspended already reach this
            // instance.
            solriviaMobileInternal = it
        }
        // Its InitResult is what initialize returns and what the callback variant passes on.
        solriviaMobileInternal.init(initParams)
    }

    @JvmStatic
    fun getBidToken(params: BidTokenParams, callback: (String) -> Unit) {
        ensureScope().launch {
            // An empty string means no token, both when no instance exists and when the internal
            // call yields null.
            callback(solriviaMobileInternal?.getBidToken(params) ?: "")
        }
    }

    @JvmStatic
    suspend fun getBidToken(params: BidTokenParams): String {
        // Same empty-string fallback as the callback form, but it runs in the caller's coroutine
        // instead of the main scope.
        return solriviaMobileInternal?.getBidToken(params) ?: ""
    }

    @JvmStatic
    fun setPrivacyParams(params: PrivacyParams?) {
        // Dropped when no instance exists; nothing here keeps it for a later initialize.
        solriviaMobileInternal?.setPrivacyParams(params)
    }

    @JvmStatic
    fun setCustomProps(props: Map<String, String>?) {
        solriviaMobileInternal?.setCustomProps(props)
    }

    @JvmStatic
    fun onDestroy() {
        // The instance is torn down before it is forgotten, so the next initialize builds a fresh
        // engine.
        solriviaMobileInternal?.onDestroy()
        solriviaMobileInternal = null
        // Cancelling drops pending callbacks; the new scope keeps later callback calls working.
        scope.cancel()
        scope = newScope()
    }
}
