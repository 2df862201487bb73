/*
 * Links page scripts and the ad view state in both directions. attach runs the base setup, then
 * launches a JsEventForwarder in the view model's scope with a filter that accepts only natively
 * sourced READY status events. triggerEvent is called from page scripts and turns its arguments
 * into an Event that goes to sendEvent.
 */
package com.braviria.internal

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

internal class EventBridge : JsBridge(
    className = "APTEventAndroid",
    wrapperName = "AptEvent"
) {

    override fun attach(webView: WebView, webViewClient: AssetWebViewClient, viewModel: AdViewState) {
        super.attach(webView, webViewClient, viewModel)
        val filter: (AdsEvent) -> Boolean = ::isNativeReadyEvent
        viewModel.viewModelScope.launch(block = JsEventForwarder(viewModel, filter, this))
    }

    @JavascriptInterface
    @Suppress("unused")
    @Throws(JSONException::class)
    fun triggerEvent(name: String, data: String?, timestamp: Long, uuid: String?) {
        // A null uuid gets a random UUID, and a timestamp of 0 or less becomes the current time.
        // For example, triggerEvent("close", null, 0, null) sends a fresh uuid, the current millis
        // and null data.
        viewModel.sendEvent(
            Event(
                name = name,
                params = mapOf(
                    "uuid" to (uuid ?: UUID.randomUUID().toString()),
                    "timestamp" to if (timestamp > 0) timestamp else System.currentTimeMillis(),
                    "data" to data?.let {
                        // Malformed JSON throws JSONException here, so no event is sent.
                        JSONObject(it).toMap()
                    },
                ),
            )
        )
    }

    companion object {
        /**
         * Matches a natively sourced [ErrorStatusEvent] whose level is [ErrorLevel.READY].
         */
        private fun isNativeReadyEvent(event: AdsEvent): Boolean {
            return event is ErrorStatusEvent &&
                event.source == EventSource.NATIVE &&
                event.level == ErrorLevel.READY
        }
    }
}
