/*
 * Links an ad's WebView to its AdViewState: attach registers the bridge with the page, and events
 * reach the page as javascript calls to wrapperName.onEvent. Events dispatched before the page has
 * finished loading are queued and flushed in order once it has, so attach must run for any event
 * to be delivered.
 */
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
            // Setting isReady and draining under one lock means a racing dispatchEvent either
            // queues before the drain or sees ready.
            val queued = synchronized(pendingEvents) {
                isReady = true
                pendingEvents.toList().also { pendingEvents.clear() }
            }
            queued.forEach { dispatchEvent(it) }
        }
    }

    fun dispatchEvent(event: JsEvent) {
        if (isReady) {
            val name = event.name
            // Adds the event name and wrapper name to the event's own data, whose string form
            // becomes the second argument.
            event.data.apply {
                put("event", name)
                put("object", wrapperName)
            }.toString().let {
                webView.loadUrl("javascript:$wrapperName.onEvent('$name', $it)")
            }
        } else {
            // Checked again under the lock: once the queue has been drained, the event is sent
            // instead of queued.
            val queued = synchronized(pendingEvents) {
                !isReady && pendingEvents.add(event)
            }
            // Not queued means isReady is now true, so this call takes the send path.
            if (!queued) dispatchEvent(event)
        }
    }
}
