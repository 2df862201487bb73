/*
 * Tracks one ad page load in a WebView and reports a single outcome through its callback
 * properties. onPageStarted arms an optional timeout on the main looper. onPageCommitVisible or
 * onPageFinished mark success, while the timeout or a lost render process mark failure, and the
 * isLoaded and isError flags make the first of these final. Resource and HTTP errors are collected
 * per host and added to the timeout message.
 */
package com.solrivia.mobile.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A null timeoutMsec arms no timer, so a page that never becomes visible reports neither success
 * nor error.
 */
open class AdWebViewClient(private val timeoutMsec: Long? = null) : WebViewClient() {

    companion object {
        private val TAG: String = AdWebViewClient::class.java.simpleName
        private const val MAX_RESOURCE_ERRORS = 10
    }

    private var isLoaded = false
    private var isError = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered and duplicate-free, so each distinct host:code appears once, in first-seen
     * order.
     */
    private val resourceErrorList = LinkedHashSet<String>()

    var onStartLoading: (() -> Unit)? = null
    var onFinishLoading: (() -> Unit)? = null
    var onOpenExternalLink: ((String?) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    override fun onPageStarted(view: WebView?, _url: String?, favicon: Bitmap?) {
        if (view == null) {
            Log.e(TAG, "onPageStarted failed, WebView is null")
            return
        }
        try {
            super.onPageStarted(view, _url, favicon)
            // Every start before the first load arms another timer; timers firing after markLoaded
            // or an error return without effect.
            if (!isLoaded) {
                timeoutMsec?.let { timeoutMs ->
                    mainHandler.postDelayed({ handleTimeout(view, timeoutMs) }, timeoutMs)
                }
            }

            onStartLoading?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "onPageStarted failed for url: $_url : ${Log.getStackTraceString(e)}")
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)

        if (view == null) {
            Log.e(TAG, "onPageCommitVisible failed, WebView is null")
            return
        }

        // The first visible frame counts as loaded and can arrive before onPageFinished, whose
        // later markLoaded call then does nothing.
        markLoaded()
    }

    private fun markLoaded() {
        // Limits onFinishLoading to at most one call and blocks it once a failure has been
        // reported.
        if (isLoaded || isError) return
        isLoaded = true
        onFinishLoading?.invoke()
    }

    private fun handleTimeout(view: WebView?, timeoutMs: Long) {
        if (isLoaded || isError) return
        isError = true
        (view as? AdWebView)?.release()
        // With entries hostA:404 and hostB:? and a 3000 ms timeout, onError receives "WebView load
        // timed out in 3000 ms; failed=hostA:404,hostB:?".
        val failedInfo = if (resourceErrorList.isEmpty()) "" else "; failed=${resourceErrorList.joinToString(",")}"
        onError?.invoke("WebView load timed out in $timeoutMs ms$failedInfo")
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            val didCrash = detail?.didCrash()

            // The loss is reported only while no outcome exists yet, but the view is released in
            // every case.
            if (!isLoaded && !isError) {
                isError = true
                val info = "WebView render process gone (didCrash=$didCrash)"
                onError?.invoke(info)
            }
            (view as? AdWebView)?.release()
        } catch (e: Exception) {
            // skip: terminal failure path must be safe
        }
        // Returning true tells WebView the loss was handled, so the app process is not killed
        // along with the renderer.
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)

        recordResourceError(request = request, code = error?.errorCode)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        recordResourceError(request = request, code = errorResponse?.statusCode)
    }

    private fun recordResourceError(request: WebResourceRequest?, code: Int?) {
        // Requests without a host are dropped, a missing code is written as ?, and once ten
        // entries exist new ones are ignored.
        val host = request?.url?.host ?: return
        if (resourceErrorList.size >= MAX_RESOURCE_ERRORS) return
        resourceErrorList.add("$host:${code ?: "?"}")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (isError) return // ignored after a timeout or render process failure
        if (view == null) {
            Log.e(TAG, "onPageFinished failed, WebView is null")
            return
        }

        Log.d(TAG, "onPageFinished: $view")

        try {
            markLoaded()

            view.setBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            Log.e(TAG, "onPageFinished failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("deprecation")
    override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading, url: $url")

        if (webView == null) {
            Log.e(TAG, "shouldOverrideUrlLoading failed, WebView is null")
            return false
        }
        try {
            (webView as? AdWebView)?.let { adWebView ->
                if (adWebView.isClicked) handleWebViewClick(url, adWebView)
            }
        } catch (e: Exception) {
            Log.e(TAG, "shouldOverrideUrlLoading failed for url: $url : ${Log.getStackTraceString(e)}")
        }
        // Returns true for every URL, so the WebView never navigates itself; the URL reaches
        // onOpenExternalLink only after the view was touched and is otherwise dropped.
        return true
    }

    private fun handleWebViewClick(url: String?, adWebView: AdWebView) {
        onOpenExternalLink?.invoke(url)
    }
}
