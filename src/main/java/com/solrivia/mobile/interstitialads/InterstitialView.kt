/*
 * Shows an interstitial ad through AdView, with JavaScript on and an InterstitialMraidJsInterface,
 * and lays an ad-choices page over it on request. openAdChoices builds a full-size WebView sheet
 * above the ad. The page closes the sheet by sending an adchoices:close message through the
 * solriviaAdChoices bridge, and detaching the view closes it too. At most one sheet exists at a
 * time, tracked in adChoicesSheet.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.WebViewScene

import org.json.JSONException
import org.json.JSONObject

class InterstitialView(
    context: Context,
    scene: WebViewScene,
    webViewChannel: WebViewChannel,
) : AdView(
    context = context,
    scene = scene,
    webViewChannel = webViewChannel,
    javaScriptEnabled = true,
    jsInterfaceFactory = { InterstitialMraidJsInterface(it) },
) {
    // Non-null only while a sheet is attached, because it is set only after addView succeeds.
    private var adChoicesSheet: WebView? = null

    override fun onDetachedFromWindow() {
        // Removed and destroyed before super runs, so the sheet's WebView does not outlive the
        // detached view.
        closeAdChoicesSheet()
        super.onDetachedFromWindow()
    }

    override fun openAdChoices(url: String) = openAdChoicesSheet(url)

    private fun openAdChoicesSheet(url: String) {
        // A repeated request while a sheet is open is ignored rather than stacking a second sheet.
        if (adChoicesSheet != null) return
        // Any failure while building or attaching is printed and swallowed. adChoicesSheet then
        // stays null, so a later request can try again.
        runCatching {
            val sheet = WebView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // JavascriptInterface methods run off the main thread, so the close is posted back
                // to this view's thread.
                addJavascriptInterface(
                    AdChoicesBridge(onClose = { this@InterstitialView.post { closeAdChoicesSheet() } }),
                    "solriviaAdChoices",
                )
                loadUrl(url)
            }
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(sheet, lp)
            // Keeps the sheet above the ad content that was added earlier.
            sheet.bringToFront()
            adChoicesSheet = sheet
        }.onFailure { it.printStackTrace() }
    }

    private fun closeAdChoicesSheet() {
        adChoicesSheet?.also {
            removeView(it)
            it.destroy()
        }
        // Cleared even when no sheet exists, so calling this twice does nothing more.
        adChoicesSheet = null
    }

    /** Acts only on adchoices:close messages from the sheet. */
    private class AdChoicesBridge(private val onClose: () -> Unit) {
        @JavascriptInterface
        fun onMessage(json: String) {
            try {
                // Malformed JSON is caught below. A missing type yields an empty string, so
                // nothing happens.
                if (JSONObject(json).optString("type") == "adchoices:close") onClose()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
