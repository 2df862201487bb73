/*
 * Routes named method calls from a web page bridge to native modules and shuts those modules down
 * together. callMethod matches the method string and hands most calls the raw props and the
 * onPayload callback, leaving the module to reply. The storeKit and adAttributionKit calls instead
 * decode a "parameters" object into typed arguments and run through bridgeCall, which replies with
 * "{}" or an error object. close calls each module's close method in turn and keeps going past
 * failures.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.AdDialogModule
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.AppDataService
import com.solrivia.mobile.js.modules.Application
import com.solrivia.mobile.js.modules.ClosableModule
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceContextService
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.InAppMemoryCache
import com.solrivia.mobile.js.modules.InAppMemoryCacheCommon
import com.solrivia.mobile.js.modules.LocalStorage
import com.solrivia.mobile.js.modules.SetTimeout
import com.solrivia.mobile.js.modules.StoreKit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException

/**
 * Holds one instance of each module for the life of the bridge; adViewController may be null, and
 * its calls then get no reply.
 */
class JavaScriptModules(
    private val setTimeout: SetTimeout = SetTimeout(),
    private val fetch: Fetch = Fetch(),
    private val inAppMemoryCache: InAppMemoryCache = InAppMemoryCacheCommon,
    private val appDataService: AppDataService,
    private val deviceDataService: DeviceDataServiceModule,
    private val adDialog: AdDialogModule,
    private val localStorage: LocalStorage,
    private val deviceContextService: DeviceContextService,
    private val adViewController: AdViewController? = null,
    private val application: Application,
    private val webViewChannel: DefaultWebViewChannel,
    private val storeKit: StoreKit,
    private val adAttributionKit: AdAttributionKit,
) {
    // Convenience constructor that uses a fresh SetTimeout and the shared in-app memory cache
    @JvmOverloads
    constructor(
        fetch: Fetch,
        appDataService: AppDataService,
        deviceDataService: DeviceDataServiceModule,
        adDialog: AdDialogModule,
        localStorage: LocalStorage,
        deviceContextService: DeviceContextService,
        adViewController: AdViewController? = null,
        application: Application,
        webViewChannel: DefaultWebViewChannel,
        storeKit: StoreKit,
        adAttributionKit: AdAttributionKit,
    ) : this(
        setTimeout = SetTimeout(),
        fetch = fetch,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        adDialog = adDialog,
        localStorage = localStorage,
        deviceContextService = deviceContextService,
        adViewController = adViewController,
        application = application,
        webViewChannel = webViewChannel,
        storeKit = storeKit,
        adAttributionKit = adAttributionKit,
    )

    /**
     * Reads the "parameters" field of the props object and decodes it as T. A null receiver, a
     * missing key, or a value that decodes to null all throw IllegalArgumentException. A props
     * element that is not a JSON object makes jsonObject throw IllegalArgumentException as well.
     * For example, {"parameters": {...}} decodes the inner object, while {} throws.
     */
    private inline fun <reified T> JsonElement?.decodeParams(): T {
        return this?.jsonObject?.get("parameters")?.let {
            defaultJson.decodeFromJsonElement<T?>(it)
        } ?: throw IllegalArgumentException("params is empty or invalid")
    }

    // Dispatches a named RPC call originating from the ad page and routes the payload/result
    // back through [onPayload] (bridge -> page callback).
    suspend fun callMethod(
        method: String?,
        props: JsonElement?,
        onPayload: suspend (jsonString: String) -> Unit,
        evaluateJavaScript: suspend (jsonString: String) -> Unit,
    ): Any? {
        // A null method matches no branch and falls through to the else reply, which then names
        // the method as 'null'.
        when (method) {
            "setTimeout" -> {
                // Branches like this pass the whole props element through unchanged and return
                // whatever the module returns. Each such module is expected to call onPayload
                // itself.
                return setTimeout.setTimeout(props, onPayload)
            }

            "fetch" -> {
                return fetch.fetch(props, onPayload)
            }

            "inAppMemoryCache.getItem" -> {
                return inAppMemoryCache.getItem(props, onPayload)
            }

            "inAppMemoryCache.setItem" -> {
                return inAppMemoryCache.setItem(props, onPayload)
            }

            "webViewChannel.subscribe" -> {
                // subscribe gets no props but does get evaluateJavaScript, so the channel can push
                // scripts into the page.
                return webViewChannel.subscribe(onPayload, evaluateJavaScript)
            }

            "webViewChannel.sendCommand" -> {
                return webViewChannel.sendCommand(props, onPayload)
            }

            "appDataService.getAppData" -> {
                return appDataService.getAppData(
                    onPayload,
                )
            }

            "deviceDataService.getDeviceData" -> {
                return deviceDataService.getDeviceData(
                    onPayload,
                )
            }

            "adDialog.load" -> {
                // load and show also receive evaluateJavaScript, unlike dismiss and switchScene.
                return adDialog.load(
                    props,
                    onPayload,
                    evaluateJavaScript,
                )
            }

            "adDialog.show" -> {
                return adDialog.show(
                    props,
                    onPayload,
                    evaluateJavaScript,
                )
            }

            "adDialog.dismiss" -> {
                return adDialog.dismiss(
                    onPayload,
                )
            }

            "adDialog.switchScene" -> {
                return adDialog.switchScene(
                    props,
                    onPayload,
                )
            }

            "adViewController.dismiss" -> {
                // The safe call means a missing controller returns null without ever calling
                // onPayload.
                return adViewController?.dismiss(
                    onPayload,
                )
            }

            "adViewController.switchScene" -> {
                return adViewController?.switchScene(
                    props,
                    onPayload,
                )
            }

            "localStorage.getItem" -> {
                return localStorage.getItem(
                    props,
                    onPayload,
                )
            }

            "localStorage.setItem" -> {
                return localStorage.setItem(
                    props,
                    onPayload,
                )
            }

            "deviceContextService.getDeviceContext" -> {
                return deviceContextService.getDeviceContext(
                    onPayload,
                )
            }

            "application.openUrl" -> {
                return application.openUrl(
                    props,
                    onPayload,
                )
            }

            "storeKit.showOverlay" -> {
                // decodeParams runs inside the action lambda, so a bad or missing "parameters"
                // object is caught by bridgeCall. It is then reported to the page as an error
                // instead of escaping callMethod.
                return bridgeCall(onPayload) {
                    storeKit.showOverlay(
                        props.decodeParams(),
                    )
                }
            }

            "storeKit.dismissOverlay" -> {
                return bridgeCall(onPayload) {
                    // Calls that need no arguments skip decoding, so their props are ignored
                    // entirely.
                    storeKit.dismissOverlay()
                }
            }

            "storeKit.trackImpression" -> {
                return bridgeCall(onPayload) {
                    storeKit.trackImpression(
                        props.decodeParams(),
                    )
                }
            }

            "storeKit.showProductPage" -> {
                return bridgeCall(onPayload) {
                    storeKit.showProductPage(
                        props.decodeParams(),
                    )
                }
            }

            "storeKit.dismissProductPage" -> {
                return bridgeCall(onPayload) {
                    storeKit.dismissProductPage()
                }
            }

            "adAttributionKit.beginView" -> {
                return bridgeCall(onPayload) {
                    adAttributionKit.beginView(
                        props.decodeParams(),
                    )
                }
            }

            "adAttributionKit.handleTap" -> {
                return bridgeCall(onPayload) {
                    adAttributionKit.handleTap(
                        props.decodeParams(),
                    )
                }
            }

            "adAttributionKit.endView" -> {
                return bridgeCall(onPayload) {
                    adAttributionKit.endView()
                }
            }

            else -> {
                // Unknown names still get a reply on the main dispatcher, so the page's callback
                // is never left waiting.
                return withContext(Dispatchers.Main.immediate) {
                    onPayload("""{ error: `method '$method' is not found` }""")
                }
            }
        }
    }

    /**
     * Runs a non-suspending action on the main dispatcher and reports the outcome through
     * onPayload. On success it sends "{}" right after the action returns. If either the action or
     * that onPayload call throws, the exception is printed and onPayload is called a second time
     * with an error object. With Dispatchers.Main.immediate, a caller already on the main thread
     * runs the action without a dispatch.
     */
    private suspend fun bridgeCall(
        onPayload: suspend (String) -> Unit,
        action: () -> Unit,
    ) {
        try {
            withContext(Dispatchers.Main.immediate) {
                action()
                onPayload("{}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null exception message falls back to "unknown error" before the message is encoded
            // below.
            e.printStackTrace()
            // The message is encoded as a JSON string, so quotes, backslashes and newlines stay
            // inside it. For example, the message bad "x" becomes {"error": "bad \"x\""}.
            val errMessage = JsonPrimitive(e.message ?: "unknown error").toString()
            // The error reply is sent on the main dispatcher too, matching the success path.
            withContext(Dispatchers.Main.immediate) {
                onPayload("""{"error": $errMessage}""")
            }
        }
    }

    /**
     * Four modules are closed directly: setTimeout, fetch, deviceDataService and webViewChannel.
     * Four more are closed only when they implement ClosableModule: appDataService, adDialog,
     * localStorage and deviceContextService. inAppMemoryCache, adViewController, application,
     * storeKit and adAttributionKit are not closed here.
     */
    fun close() {
        // Each close runs inside runCatching, so a throwing module only has its stack trace
        // printed. The remaining modules in the list are still closed afterward.
        listOf<() -> Unit>(
            setTimeout::close,
            fetch::close,
            deviceDataService::close,
            webViewChannel::close,
            {
                (appDataService as? ClosableModule)?.close()
            },
            {
                (adDialog as? ClosableModule)?.close()
            },
            {
                (localStorage as? ClosableModule)?.close()
            },
            {
                (deviceContextService as? ClosableModule)?.close()
            },
        ).forEach { closeMethod ->
            runCatching(closeMethod).exceptionOrNull()?.printStackTrace()
        }
    }
}
