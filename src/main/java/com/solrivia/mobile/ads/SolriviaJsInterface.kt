/*
 * Bridges a WebView page and native code in both directions. Page calls to sendCommand push a
 * Command into WebViewChannel, and the init block collects WebViewChannel.commands and hands each
 * one back to the page through receiveCommand. close, setNativeCloseVisible and switchScene relay
 * to the optional callbacks on the main thread. onReady injects the script, and destroy cancels
 * the scope, which ends the collection and any callback that has not yet run.
 */
package com.solrivia.mobile.ads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class SolriviaJsInterface(
    private val script: String,
    private val webView: WebView,
    private val webViewChannel: WebViewChannel,
) {

    var onClose: (() -> Unit)? = null
    var onNativeCloseVisible: ((Boolean) -> Unit)? = null
    var onSwitchScene: ((Int) -> Unit)? = null

    /**
     * JavascriptInterface methods arrive on a background thread, so callbacks are launched here on
     * the main thread. The SupervisorJob keeps one failed child from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Main.immediate + CoroutineName("SolriviaJsInterface") + SupervisorJob() +
            CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
            }
    )

    init {
        coroutineScope.launch {
            webViewChannel.commands.collect {
                receiveCommand(it)
            }
        }
    }

    @JavascriptInterface
    fun sendCommand(action: String, payload: String) {
        runCatching {
            webViewChannel.receiveCommand(
                WebViewChannel.Command(
                    action = action,
                    payload = payload
                )
            )
        }
    }

    @JavascriptInterface
    fun close() {
        coroutineScope.launch {
            runCatching {
                onClose?.invoke()
            }
        }
    }

    @JavascriptInterface
    fun setNativeCloseVisible(visible: Boolean) {
        coroutineScope.launch {
            runCatching {
                onNativeCloseVisible?.invoke(visible)
            }
        }
    }

    @JavascriptInterface
    fun switchScene(scene: Int) {
        coroutineScope.launch {
            runCatching {
                onSwitchScene?.invoke(scene)
            }
        }
    }

    /**
     * A fractional page number is truncated, so 2.7 becomes scene 2, and text that does not parse
     * becomes scene 0.
     */
    @JavascriptInterface
    fun switchScene(scene: Double) {
        switchScene(scene.toInt())
    }

    @JavascriptInterface
    fun switchScene(scene: String) {
        switchScene(scene.toIntOrNull() ?: 0)
    }

    /**
     * The action and payload are escaped and placed inside template literals; a null field renders
     * as the text null.
     */
    fun receiveCommand(command: WebViewChannel.Command) {
        val jsRawCode =
            "solrivia.receiveCommand(`${command.action?.escapeForJs()}`, `${command.payload?.escapeForJs()}`);"
        webView.evaluateJavascript("if (solrivia) $jsRawCode") {}
    }

    fun onReady() {
        webView.post {
            webView.evaluateJavascript(script) {}
        }
    }

    fun destroy() {
        coroutineScope.cancel("SolriviaJsInterface destroyed")
    }

}
