package com.braviria.internal

import android.webkit.WebView
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal abstract class JsBridge(
    className: String,
    protected val wrapperName: String
) : JavascriptBridgeBase(className) {
    lateinit var viewModel: AdViewState
    lateinit var webView: WebView
    private var isReady: Boolean = false

    private val pendingEvents: MutableList<JsEvent> = mutableListOf()

    open fun attach(webView: WebView, webViewClient: AssetWebViewClient, viewModel: AdViewState) {
        this.webView = webView.also { it.addJavascriptInterface(this, bridgeName) }
        this.viewModel = viewModel
        viewModel.viewModelScope.launch {
            // Events are queued until the page is ready, then sent in order
            webViewClient.awaitPageFinished()
            isReady = true
            val queued = synchronized(pendingEvents) {
                pendingEvents.toList().also { pendingEvents.clear() }
            }
            queued.forEach { dispatchEvent(it) }
        }
    }

    fun dispatchEvent(event: JsEvent) {
        if (isReady) {
            val name = event.name
            event.data.apply {
                put("event", name)
                put("object", wrapperName)
            }.toString().let {
                webView.loadUrl("javascript:$wrapperName.onEvent('$name', $it)")
            }
        } else {
            synchronized(pendingEvents) {
                pendingEvents += event
            }
        }
    }
}
