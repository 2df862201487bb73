package com.solrivia.mobile.rewardedads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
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
 * Fullscreen ad that grants a reward. A parallel inheritor of
 * InterstitialAdBase: when the ad is closed, the reward handler runs
 * first, then the caller's close handler.
 */
class RewardedAd private constructor(
    context: Context,
    adDialog: AndroidAdDialog,
    appDataService: AppDataServiceBase,
    deviceDataService: DeviceDataService,
    webViewChannel: DefaultWebViewChannel,
    adViewController: AdViewController,
    fetch: Fetch,
    logService: LogService,
) : InterstitialAdBase(
    adDialog = adDialog,
    adViewController = adViewController,
    deviceDataService = deviceDataService,
    javaScriptEngine = run {
        /**
         * The JS modules get the same AndroidAdDialog as the base, so the scenes either side
         * loads are the ones the other shows or dismisses.
         */
        val modules = JavaScriptModules(
            fetch = fetch,
            appDataService = appDataService,
            deviceDataService = DeviceDataServiceModule(deviceDataService),
            adDialog = DefaultAdDialog(adDialog),
            localStorage = AndroidLocalStorage(context.applicationContext),
            deviceContextService = AndroidDeviceContextService(context.applicationContext),
            adViewController = adViewController,
            application = AndroidApplication(context.applicationContext),
            webViewChannel = webViewChannel,
            // The JS bundle gets no-op store and attribution kits.
            storeKit = NoOpStoreKit(),
            adAttributionKit = NoOpAdAttributionKit(),
        )
        createJavaScriptEngine(
            context.applicationContext,
            modules,
            JSBundleSource(
                context.applicationContext.cacheDir.absolutePath,
                appDataService,
                logService,
            ),
            logService,
            logContextFromAppData(appDataService),
        )
    },
    testModeHelper = AndroidTestModeHelper(),
    clickManager = AndroidClickManager(context.applicationContext),
) {

    /** Reward-grant handler. Runs before the close handler when the ad closes. */
    var onRewarded: (() -> Unit)? = null
        set(value) {
            field = value
            // Puts the combined handler back on the base, so setting only onRewarded still makes
            // the base call it on close.
            super.onClosed = _onClosedRewarded
        }

    /** Close handler set by the caller. */
    private var _onClosed: (() -> Unit)? = null
    private var _onClosedRewarded: (() -> Unit)? = null
    override var onClosed: (() -> Unit)?
        get() = super.onClosed
        set(value) {
            _onClosed = value
            // The base always gets the combined wrapper. The caller's handler is only stored, so
            // the getter returns the wrapper, not the value passed in.
            super.onClosed = _onClosedRewarded
        }

    // Assigned after the base constructor has run; a setter called before this point hands null to
    // the base.
    init {
        _onClosedRewarded = {
            onRewarded?.invoke()
            _onClosed?.invoke()
        }
    }

    // Marks this ad as rewarded for the base class.
    override fun isRewarded(): Boolean = true

    // Public entry point. Builds new services from the application context and the shared
    // InitParamsHolder.
    constructor(context: Context) : this(
        context = context,
        appDataService = AndroidAppDataService(
            context.applicationContext, InitParamsHolder),
        deviceDataService = AndroidDeviceDataService(
            context.applicationContext, InitParamsHolder.sdkPlugin),
        webViewChannel = DefaultWebViewChannel(),
        adViewController = AdViewController(),
        fetch = Fetch(),
    )

    // Extra step so one Fetch instance serves both the JS modules and the log transport, and one
    // dialog both the base and the JS modules.
    private constructor(
        context: Context,
        appDataService: AppDataServiceBase,
        deviceDataService: DeviceDataService,
        webViewChannel: DefaultWebViewChannel,
        adViewController: AdViewController,
        fetch: Fetch,
    ) : this(
        context = context,
        adDialog = AndroidAdDialog(context.applicationContext, webViewChannel),
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        webViewChannel = webViewChannel,
        adViewController = adViewController,
        fetch = fetch,
        logService = FetchLogService(
            FetchLogTransport(fetch)),
    )
}
