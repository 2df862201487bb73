/*
 * Intercepts every navigation in a WebView and passes the target URL to the emitter instead of
 * loading it. Returning true stops the WebView from navigating itself.
 */
package com.braviria.internal

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class ClickUrlWebViewClient(
    private val hitUrl: String?,
    private val urlEmitter: ClickUrlEmitter
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        var url = request?.url?.toString()
        AdsLogger.ADS.log(null) { "WebChromeClient#onCreateWebView: get url: $url" }
        // When the request has no URL, the preset hitUrl is used instead. If both are empty,
        // nothing is emitted.
        if (url.isNullOrEmpty() && !hitUrl.isNullOrEmpty()) {
            AdsLogger.ADS.log(null) { "WebChromeClient#onCreateWebView: hitUrl will be used instead" }
            url = hitUrl
        }
        if (!url.isNullOrEmpty()) {
            urlEmitter.events.tryEmit(url)
        }
        return true
    }
}
