/*
 * Serves in-app asset requests through a WebViewAssetLoader, blocks every link navigation inside
 * the WebView, and reports page loads, renderer crashes and blocked URLs as hot shared flows. Each
 * callback logs or hands off to the loader, then emits with the non-suspending tryEmit, so no
 * callback ever blocks the WebView's thread. Collectors see only events that happen while they are
 * subscribed, because none of the flows replays.
 */
package com.braviria.internal

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

internal class AssetWebViewClient(
    private val assetLoader: WebViewAssetLoader,
) : WebViewClient() {
    /**
     * With replay 0 and ten extra buffer slots, tryEmit drops an event only when ten are already
     * queued for a slow collector; with no collector at all, the event is simply lost.
     */
    private val pageFinishedFlow = MutableSharedFlow<Pair<WebView, String>>(
        replay = 0,
        extraBufferCapacity = 10,
    )
    val pageFinishedSharedFlow = pageFinishedFlow.asSharedFlow()

    val renderCrashFlow = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 10,
    )
    val renderCrashSharedFlow = renderCrashFlow.asSharedFlow()

    val blockedUrlFlow = MutableSharedFlow<Uri>(
        replay = 0,
        extraBufferCapacity = 10,
    )
    val blockedUrlSharedFlow = blockedUrlFlow.asSharedFlow()

    /**
     * Suspends until the next page finishes loading.
     */
    suspend fun awaitPageFinished() {
        // Only a finish that happens after first() subscribes counts, so callers must start
        // waiting before they trigger the load.
        pageFinishedSharedFlow.first()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        pageFinishedFlow.tryEmit(view to url)
    }

    /**
     * Returning true keeps the app alive after the renderer dies; the emitted text reports false
     * for didCrash() when detail is null.
     */
    @TargetApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean =
        "WebViewClient Chromium process crashed - detail.didCrash(): ${detail != null && detail.didCrash()}"
            .also { AdsLogger.ADS.error(tr = null) { it } }
            .also(renderCrashFlow::tryEmit)
            .let { true }

    // Intercepting url to access application resources in `assets` folder.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        return when {
            // Only requests to this exact authority reach the asset loader; every other host takes
            // the default WebViewClient path.
            uri.authority == "appassets.androidplatform.net" -> assetLoader.shouldInterceptRequest(uri)

            else -> super.shouldInterceptRequest(view, request)
        }
    }

    // URL guard.
    // The client blocks any url navigation.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val blockedUrl = request?.url
        AdsLogger.ADS.warn { "WebViewClient: changing url is blocked: $blockedUrl" }
        blockedUrl?.let(blockedUrlFlow::tryEmit)
        // Returning true cancels the navigation in every case; a null request is logged but
        // nothing is emitted.
        return true
    }
}
