/*
 * Runs banner bidding in two steps: bid obtains a BidResult, and load hands a successful one to
 * the flow. Both bid overloads and load delegate to one shared SplitBidFlow. That flow is given
 * this controller's log sender, its destroyed check and both listener callbacks. The suspend bid
 * wraps each success in a ShowDescriptor, the type the flow passes with a request id to onRender.
 * destroy marks the controller destroyed and clears the flow.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BannerSplitBidController internal constructor(
    private val adService: AdService,
    private val scope: CoroutineScope
) {
    /**
     * Listeners are read when each event fires, so onFailed and onRender may be set after
     * construction; while they are null, events are dropped.
     */
    private val flow = SplitBidFlow<ShowDescriptor>(
        scope = scope,
        adService = adService,
        flowLog = ::flowLog,
        isDestroyed = { isDestroyed },
        onFailed = { error ->
            onFailed?.invoke(error)
        },
        startRender = { requestId, descriptor ->
            onRender?.invoke(requestId, descriptor)
        }
    )

    /**
     * Default scope runs on the main thread. SupervisorJob stops one failed child from cancelling
     * the others, and crashHandler prints any uncaught exception.
     */
    constructor(
        adService: AdService
    ) : this(
        adService,
        CoroutineScope(
            Dispatchers.Main
                    + CoroutineName("SolriviaBannerSplitBid")
                    + SupervisorJob()
                    + crashHandler
        )
    )

    @Volatile
    private var isDestroyed = false
    class ShowDescriptor(
        val adSize: AdSize,
        val result: AdService.Result.Success
    )

    var onFailed: ((String) -> Unit)? = null
    var onRender: ((String, ShowDescriptor) -> Unit)? = null

    fun bid(loadParams: AdService.LoadParams, callback: (BidResult) -> Unit) {
        flow.bid(
            callback = callback
        ) {
            bid(loadParams)
        }
    }

    suspend fun bid(loadParams: AdService.LoadParams): BidResult {
        return flow.bid(loadParams) { result ->
            ShowDescriptor(
                adSize = loadParams.adSize ?: AdSize.BANNER_320x50,
                result = result
            )
        }
    }

    fun load(bidResult: BidResult.Success) {
        flow.load(bidResult)
    }

    fun destroy() {
        // Repeated calls return early, so the flow is cleared only once.
        if (isDestroyed) return
        isDestroyed = true

        flow.clear()
    }

    internal suspend fun routeDisplayTracking(requestId: String) {
        // A false result is only logged and is not reported to listeners.
        if (!adService.setDisplayedBid(requestId)) {
            flowLog("bidding-load", "setDisplayedBid evaluate failed")
        }
    }

    internal suspend fun <R> renderGuard(
        onError: suspend (Throwable) -> R,
        render: suspend () -> R
    ): R = flow.renderGuard(onError, render)

    private fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken before the asynchronous send, so it records when the event
        // happened.
        val timestamp = solriviaNowMs()

        scope.launch {
            adService.sendLog(
                message = event,
                errorCode = null,
                error = null,
                timestamp = timestamp,
                detail = detail
            )
        }
    }

    private companion object {
        private val crashHandler =
            CoroutineExceptionHandler { _, exception -> exception.printStackTrace() }
    }
}
