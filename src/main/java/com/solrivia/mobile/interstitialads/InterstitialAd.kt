/*
 * Builds an interstitial ad for Android by chaining three constructors. The public one creates
 * default data services, a web view channel, an ad view controller and a Fetch. The private one
 * derives the dialog and a Fetch-backed log service from them. The primary one hands everything to
 * InterstitialAdBase and builds the JavaScript engine inside the superclass argument list. Every
 * service built here gets the application context rather than the passed one. The base and the
 * engine's modules receive the same dialog, controller and channel, and the same device data
 * service (wrapped for the modules), so both sides work on the same instances.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogService

/**
 * Wires the Android services into InterstitialAdBase. The base and the engine's modules share one
 * AndroidAdDialog, so scenes loaded through either are the ones the other shows or dismisses.
 */
class InterstitialAd private constructor(
    context: Context,
    adDialog: AdDialog,
    appDataService: AppDataServiceBase,
    deviceDataService: DeviceDataService,
    webViewChannel: DefaultWebViewChannel,
    adViewController: AdViewController,
    fetch: Fetch,
    logService: LogService
) : InterstitialAdBase(
    /* dialog = */
    adDialog,
    adViewController,
    deviceDataService,
    createEngine(
        context,
        adDialog,
        appDataService,
        deviceDataService,
        webViewChannel,
        adViewController,
        fetch,
        logService
    ),
    testModeHelper = AndroidTestModeHelper(),
    clickManager = AndroidClickManager(context.applicationContext),
) {

    /**
     * Each InterstitialAd gets its own fresh service instances; only InitParamsHolder, passed in
     * and read for sdkPlugin, is shared across them.
     */
    constructor(
        context: Context
    ) : this(
        context = context,
        appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder),
        deviceDataService = AndroidDeviceDataService(
            context.applicationContext,
            InitParamsHolder.sdkPlugin
        ),
        webViewChannel = DefaultWebViewChannel(),
        adViewController = AdViewController(),
        fetch = Fetch()
    )

    /**
     * This constructor exists so that one Fetch instance serves both the JS modules and the log
     * transport, and one dialog both the base and the JS modules. A delegation call cannot bind a
     * local value and pass it twice.
     */
    private constructor(
        context: Context,
        appDataService: AppDataServiceBase,
        deviceDataService: DeviceDataService,
        webViewChannel: DefaultWebViewChannel,
        adViewController: AdViewController,
        fetch: Fetch
    ) : this(
        context = context,
        adDialog = createDialog(context, webViewChannel),
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        webViewChannel = webViewChannel,
        adViewController = adViewController,
        fetch = fetch,
        logService = FetchLogService(transport = FetchLogTransport(fetch = fetch))
    )

    /**
     * These helpers live in the companion because they run inside constructor delegation and
     * superclass arguments, where instance members cannot be used yet.
     */
    private companion object {
        fun createDialog(
            context: Context,
            webViewChannel: DefaultWebViewChannel
        ): AdDialog {
            // Only the application context is handed on, so the dialog never keeps the caller's
            // context itself.
            return AndroidAdDialog(context.applicationContext, webViewChannel)
        }

        // Builds the module set the JavaScript side calls into. The Fetch and logService here are
        // the ones the log transport also uses, and the store and attribution kits are no-op
        // implementations on this platform.
        fun createEngine(
            context: Context,
            adDialog: AdDialog,
            appDataService: AppDataServiceBase,
            deviceDataService: DeviceDataService,
            webViewChannel: DefaultWebViewChannel,
            adViewController: AdViewController,
            fetch: Fetch,
            logService: LogService
        ): JavaScriptEngine {
            // The dialog from createDialog, the one the base shows, so the JS side loads into it.
            val javaScriptModules = JavaScriptModules(
                fetch = fetch,
                appDataService = appDataService,
                deviceDataService = DeviceDataServiceModule(deviceDataService),
                adDialog = DefaultAdDialog(adDialog = adDialog),
                localStorage = AndroidLocalStorage(context.applicationContext),
                deviceContextService = AndroidDeviceContextService(context.applicationContext),
                adViewController = adViewController,
                application = AndroidApplication(context.applicationContext),
                webViewChannel = webViewChannel,
                storeKit = NoOpStoreKit(),
                adAttributionKit = NoOpAdAttributionKit()
            )

            // The cache directory path is passed as a plain string to the bundle source, together
            // with the app data and log services.
            val cacheDir = context.applicationContext.cacheDir.absolutePath

            // The engine logs through the same logService as the bundle source, with a log context
            // derived from appDataService.
            return createJavaScriptEngine(
                context = context.applicationContext,
                javaScriptModules = javaScriptModules,
                bundleSource = JSBundleSource(cacheDir, appDataService, logService),
                logService = logService,
                logContextProvider = logContextFromAppData(appDataService),
            )
        }
    }
}
