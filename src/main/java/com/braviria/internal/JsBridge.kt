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
    @Volatile
    private var isReady: Boolean = false

    private val pendingEvents: MutableList<JsEvent> = mutableListOf()

    open fun attach(webView: WebView, webViewClient: AssetWebViewClient, viewModel: AdViewState) {
        this.webView = webView.also { it.addJavascriptInterface(this, bridgeName) }
        this.viewModel = viewModel
        viewModel.viewModelScope.launch {
            // Events are queued until the page is ready, then sent in order
            webViewClient.awaitPageFinished()
            val queued = synchronized(pendingEvents) {
                isReady = true
                pendingEvents.toList().also { pendingEvents.clear() }
            }
            queued.forEach { dispatchEvent(it) }
        }
    }

    fun dispatchEvent(event: JsEvent) {
        // Checked again under the lock, so an event is not queued after the queue was drained.
        if (isReady || synchronized(pendingEvents) { isReady.also { if (!it) pendingEvents += event } }) {
            val name = event.name
            event.data.apply {
                put("event", name)
                put("object", wrapperName)
            }.toString().let {
                webView.loadUrl("javascript:$wrapperName.onEvent('$name', $it)")
            }
        }
    }
}
