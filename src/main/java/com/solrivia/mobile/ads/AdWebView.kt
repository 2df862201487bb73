/*
 * A WebView set up for ad HTML, with scripts on, no cache and no visible zoom controls or
 * scrollbars. loadHtml flags any touch as a click before loading the page, and release tears the
 * page down.
 */
package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebSettings
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class AdWebView(context: Context) : WebView(context) {

    private var _isClicked = false
    val isClicked: Boolean get() = _isClicked

    init {
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.pluginState = WebSettings.PluginState.OFF
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mediaPlaybackRequiresUserGesture = false
    }

    fun loadHtml(baseUrl: String?, html: String?) {
        // The flag is only ever set to true here, so one touch marks the view clicked for every
        // later load.
        setOnTouchListener { _, event ->
            _isClicked = true

            // NOTE:
            // DOWN / UP / CANCEL are not consumed; only MOVE events are.
            event.action == MotionEvent.ACTION_MOVE
        }

        // A null html loads an empty text/html page.
        loadDataWithBaseURL(baseUrl, html ?: "", "text/html", "utf-8", null)
    }

    fun release() {
        onPause()
        stopLoading()
        loadUrl("about:blank")
        clearHistory()

        // Each removal is wrapped on its own, so a failure on one name still lets the other run.
        try { removeJavascriptInterface("jsBridge") } catch (e: Throwable) {}
        try { removeJavascriptInterface("solriviaBridge") } catch (e: Throwable) {}
    }
}
