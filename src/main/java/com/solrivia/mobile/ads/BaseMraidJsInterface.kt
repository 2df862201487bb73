/*
 * Bridges a WebView's MRAID JavaScript object to native Android. Methods marked
 * @JavascriptInterface answer the ad's queries with JSON sizes and positions in dp, or report
 * not_implemented through mraid.onError. Listeners registered in the constructor watch layout,
 * attach/detach and scroll changes, and push size, viewability and state events back into the
 * page. Every native-to-page call goes through evaluateJavascript, which posts to the WebView and
 * runs the script only when window.mraid exists. Most action calls finish with
 * mraid.nativeCallComplete(), and hosts plug in close, open and orientation handling through the
 * three nullable callbacks.
 */
package com.solrivia.mobile.ads

import android.graphics.Rect
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.ktx.pxToDp
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

open class BaseMraidJsInterface(private val webView: WebView) : MraidJsInterface {

    var onClose: (() -> Unit)? = null
    var onOpen: ((url: String?) -> Unit)? = null
    var onOrientationPropertiesChange: ((OrientationProperties) -> Unit)? = null

    /**
     * Starts as null so that the first onViewableChange call always differs and is sent to the
     * page.
     */
    private var isViewable: Boolean? = null
    /**
     * Captured once after each attach. Until then it is null, and getDefaultPosition answers "{}".
     */
    private var defaultRect: Rect? = null

    init {
        // A size event is sent only when the dimensions differ. For example, moving from
        // (0,0,300,250) to (10,0,310,250) keeps 300x250 and sends nothing, while viewability is
        // still re-checked.
        webView.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val newWidth = right - left
            val newHeight = bottom - top
            val oldWidth = oldRight - oldLeft
            val oldHeight = oldBottom - oldTop
            if (newWidth != oldWidth || newHeight != oldHeight) {
                // Sizes are passed in pixels here, unlike the dp values returned by getMaxSize and
                // getScreenSize.
                onSizeChange(newWidth, newHeight)
            }
            if (view.isAttachedToWindow) {
                onViewableChange(webView.isFullyVisible())
            }
        }

        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The post delays the measurement until queued main-thread work has run, instead
                // of reading the bounds during the attach callback itself.
                webView.post {
                    val rect = Rect()
                    webView.getGlobalVisibleRect(rect)
                    defaultRect = rect
                }
            }
            override fun onViewDetachedFromWindow(v: View) {
                // Detaching reports not viewable and then hidden. If the view was already reported
                // not viewable, onViewableChange suppresses the duplicate.
                onViewableChange(false)
                onStateChange(MraidJsInterface.State.HIDDEN)
            }
        })

        // Scrolling can move the view partly off screen without any layout change, so viewability
        // is re-evaluated here too.
        webView.viewTreeObserver.addOnScrollChangedListener {
            onViewableChange(webView.isFullyVisible())
        }
    }

    private fun View.isFullyVisible(): Boolean {
        val hitRect = Rect()
        // The view is fully visible only if its visible rect is exactly its full size. A 300x250
        // view with 100px scrolled off gives 300x150, so the result is false.
        val hasInvisibleArea = !getGlobalVisibleRect(hitRect) || hitRect.height() != height || hitRect.width() != width
        return !hasInvisibleArea
    }

    @JavascriptInterface
    override fun getMaxSize(): String {
        val result = mutableMapOf<String, Int>()
        try {
            val context = webView.context
            var width = webView.width
            var height = webView.height
            // Before layout the WebView reports zero size, so the display size is used instead.
            if (width <= 0 || height <= 0) {
                width = context.resources.displayMetrics.widthPixels
                height = context.resources.displayMetrics.heightPixels
            }
            result["width"] = width.pxToDp(context)
            result["height"] = height.pxToDp(context)
            return defaultJson.encodeToString(result)
        } catch (e: Exception) {
            Log.e(TAG, "Failed getMaxSize() for MRAID: " + Log.getStackTraceString(e))
        }
        return "{}"
    }

    @JavascriptInterface
    override fun getScreenSize(): String {
        val result = mutableMapOf<String, Int>()
        try {
            val context = webView.context
            val width = context.resources.displayMetrics.widthPixels
            val height = context.resources.displayMetrics.heightPixels
            result["width"] = width.pxToDp(context)
            result["height"] = height.pxToDp(context)
            return defaultJson.encodeToString(result)
        } catch (e: Exception) {
            Log.e(TAG, "Failed getMaxSize() for MRAID: " + Log.getStackTraceString(e))
        }
        return "{}"
    }

    /**
     * Convert from rect to JSON
     */
    private fun getPosition(rect: Rect): String {
        // Create the result Map to pass to JavaScript
        val result = mutableMapOf<String, Int>()

        val context = webView.context
        result["x"] = rect.left.pxToDp(context)
        result["y"] = rect.top.pxToDp(context)
        // Width and height are derived from the converted edges, not from the pixel width and
        // height.
        result["width"] = rect.right.pxToDp(context) - rect.left.pxToDp(context)
        result["height"] = rect.bottom.pxToDp(context) - rect.top.pxToDp(context)
        return defaultJson.encodeToString(result)
    }

    @JavascriptInterface
    override fun getDefaultPosition(): String? {
        return try {
            // If the view has never been attached, defaultRect is null and the result is an empty
            // JSON object.
            defaultRect?.let { getPosition(it) } ?: "{}"
        } catch (e: Exception) {
            Log.e(TAG, "Failed getCurrentPosition() for MRAID: " + Log.getStackTraceString(e))
            "{}"
        }
    }

    @JavascriptInterface
    override fun getCurrentPosition(): String {
        val localVisibleRect = Rect()
        webView.getGlobalVisibleRect(localVisibleRect)
        return try {
            getPosition(localVisibleRect)
        } catch (e: Exception) {
            Log.e(TAG, "Failed getCurrentPosition() for MRAID: " + Log.getStackTraceString(e))
            "{}"
        }
    }

    @JavascriptInterface
    override fun onOrientationPropertiesChanged(properties: String?) {
        properties?.let {
            try {
                // A parse failure is logged and the callback is skipped, but nativeCallComplete is
                // still sent below.
                onOrientationPropertiesChange?.invoke(defaultJson.decodeFromString<OrientationProperties>(it))
            } catch (ex: Throwable) {
                Log.e(TAG, "Failed onOrientationPropertiesChanged() for MRAID: " + Log.getStackTraceString(ex))
            }
        }
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun getPlacementType(): String? {
        // The error is posted asynchronously, while null is returned to the caller at once.
        onError(NOT_IMPLEMENTED, "getPlacementType")
        return null
    }

    @JavascriptInterface
    override fun supports(feature: String?): Boolean {
        // Every feature is reported as unsupported, whatever the name.
        return false
    }

    @JavascriptInterface
    override fun close() {
        try {
            onClose?.invoke()
        } catch (ex: Throwable) {
            Log.e(TAG, "Failed close() for MRAID: " + Log.getStackTraceString(ex))
        }
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun resize() {
        onError(NOT_IMPLEMENTED, "resize")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun expand() {
        // The no-argument form shares the one-argument path with a null URL.
        expand(null)
    }

    @JavascriptInterface
    override fun expand(url: String?) {
        onError(NOT_IMPLEMENTED, "expand")
        notifyMraidEventHandler()
    }

    private fun notifyMraidEventHandler() {
        // Called after action methods so the page's MRAID layer learns the native call is done.
        evaluateJavascript("mraid.nativeCallComplete();")
    }

    private fun evaluateJavascript(script: String) {
        webView.post {
            // The guard makes the script a no-op on pages without window.mraid, and the evaluation
            // result is ignored.
            webView.evaluateJavascript("javascript: if (window.mraid  ) { $script }") {}
        }
    }

    @JavascriptInterface
    override fun open(url: String?) {
        try {
            onOpen?.invoke(url)
        } catch (ex: Throwable) {
            Log.e(TAG, "Failed open() for MRAID: " + Log.getStackTraceString(ex))
        }
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun javaScriptCallback(handlerHash: String?, method: String?, value: String?) {
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun createCalendarEvent(parameters: String?) {
        onError(NOT_IMPLEMENTED, "createCalendarEvent")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun storePicture(url: String?) {
        onError(NOT_IMPLEMENTED, "storePicture")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun playVideo(url: String?) {
        onError(NOT_IMPLEMENTED, "playVideo")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    @Deprecated("")
    override fun shouldUseCustomClose(useCustomClose: String?) {
        onError(NOT_IMPLEMENTED, "shouldUseCustomClose")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun getLocation(): String? {
        onError(NOT_IMPLEMENTED, "getLocation")
        return "{}"
    }

    @JavascriptInterface
    override fun getCurrentAppOrientation(): String? {
        onError(NOT_IMPLEMENTED, "getCurrentAppOrientation")
        return "{}"
    }

    @JavascriptInterface
    override fun unload() {
        onError(NOT_IMPLEMENTED, "unload")
        notifyMraidEventHandler()
    }

    fun onReady() {
        // Has no caller in this class, so the host must call it to signal readiness.
        evaluateJavascript("mraid.onReady();")
    }

    fun onError(message: String, action: String) {
        // Both values are placed inside single-quoted JavaScript string literals without escaping.
        evaluateJavascript("mraid.onError('$message', '$action');")
    }

    fun onStateChange(state: MraidJsInterface.State) {
        // The page receives the enum's state string, not its Kotlin name.
        evaluateJavascript("mraid.onStateChange('${state.state}');")
    }

    fun onViewableChange(isViewable: Boolean) {
        // Only changes are forwarded. A burst of scroll events while the view stays fully visible
        // sends a single event.
        if (this.isViewable != isViewable) {
            this.isViewable = isViewable
            evaluateJavascript("mraid.onViewableChange(${isViewable});")
        }
    }

    fun onSizeChange(newWidth: Int, newHeight: Int) {
        // Sent on every layout change that alters width or height, with no deduplication beyond
        // that check.
        evaluateJavascript("mraid.onSizeChange($newWidth, $newHeight);")
    }

    companion object {
        /**
         * Log tag shared by all error messages in this class.
         */
        private val TAG: String = BaseMraidJsInterface::class.java.simpleName
        private const val NOT_IMPLEMENTED = "not_implemented"
    }
}
