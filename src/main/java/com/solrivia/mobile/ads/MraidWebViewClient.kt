/*
 * Serves an MRAID script to a WebView by intercepting any request whose last path segment is
 * mraid.js and answering it with generated JavaScript. The response puts a window.MRAID_ENV
 * object, built from MraidEnv and the SDK constants, in front of the supplied script. Other
 * requests go to AdWebViewClient.
 */
package com.solrivia.mobile.ads

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.solrivia.mobile.SDK_VERSION
import com.solrivia.mobile.ads.mraid.MraidEnv
import java.io.ByteArrayInputStream
import java.io.InputStream

class MraidWebViewClient(env: MraidEnv, private val mraidScript: String, timeoutMsec: Long? = null) : AdWebViewClient(timeoutMsec) {

    var onMraidScriptInjected: (() -> Unit)? = null

    /**
     * limitAdTracking and coppa are inserted without quotes, so their Kotlin string forms become
     * JavaScript literals.
     */
    private val windowMraidEnv by lazy {
        "window.MRAID_ENV = {version: \"$MRAID_VERSION\",sdk: \"$SDK_NAME\",sdkVersion: \"$SDK_VERSION\",appId: \"${env.appId}\",ifa: \"${env.ifa}\",limitAdTracking: ${env.limitAdTracking},coppa: ${env.coppa}};"
    }

    private val mraidInjectionJavascript by lazy {
        "javascript:" + windowMraidEnv + mraidScript
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return if (url != null && matchesInjectionUrl(url)) {
            createMraidInjectionResponse()
        } else {
            super.shouldInterceptRequest(view, url)
        }
    }

    /**
     * The URL is lowercased before parsing, so a URL ending in /MRAID.JS?x=1 still matches,
     * because lastPathSegment leaves out the query.
     */
    private fun matchesInjectionUrl(url: String): Boolean {
        val lowerCaseUrl = url.lowercase()
        return MRAID_JS == Uri.parse(lowerCaseUrl).lastPathSegment
    }

    private fun createMraidInjectionResponse(): WebResourceResponse? {
        return if (mraidInjectionJavascript.isNotEmpty()) {
            // This runs on every matching request, before the response stream is created.
            onMraidScriptInjected?.invoke()
            val inputStream: InputStream = ByteArrayInputStream(mraidInjectionJavascript.toByteArray())
            WebResourceResponse(
                "text/javascript",
                "UTF-8",
                inputStream
            )
        } else {
            Log.e(TAG, "Failed to inject mraid.js into twoPart mraid webview")
            null
        }
    }

    companion object {
        private const val TAG = "MraidWebViewClient"
        private const val MRAID_JS = "mraid.js"
        private const val MRAID_VERSION = "3.0"
        private const val SDK_NAME = "solrivia-mobile-sdk-rendering"
    }
}
