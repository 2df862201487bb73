package com.solrivia.mobile.interstitialads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.BaseMraidJsInterface

/**
 * MRAID bridge for fullscreen ads: reports the interstitial placement, and a close from the
 * creative dismisses the ad screen.
 */
internal class InterstitialMraidJsInterface(
    private val webView: WebView
) : BaseMraidJsInterface(webView) {

    @JavascriptInterface
    override fun getPlacementType(): String =
        "interstitial"

    @JavascriptInterface
    override fun close() {
        super.close()
        // JavaScript interface calls arrive on a background thread, so the dismiss is posted to
        // the WebView's UI thread.
        webView.post { InterstitialAdActivity.dismiss() }
    }
}
