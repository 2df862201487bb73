/*
 * MRAID JavaScript bridge for banners: it reports the placement as inline and ignores expand
 * requests, leaving other calls to the base interface.
 */
package com.solrivia.mobile.bannerads

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.solrivia.mobile.ads.BaseMraidJsInterface

internal class BannerMraidJsInterface(
    webView: WebView
) : BaseMraidJsInterface(webView) {

    @JavascriptInterface
    override fun getPlacementType(): String =
        "inline"

    @JavascriptInterface
    override fun expand() {
        // none-op
    }
}
