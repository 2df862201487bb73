package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Split-bid orchestration shared by the bidding controllers: one paid
 * `bid()` answers per request, and `load()` is fire-and-forget.
 *
 * - The backend `expSec` is resolved against the default TTL before the
 *   result is handed out.
 * - A won bid's result stays in the registry, so one instance only ever
 *   holds a single won bid pending load — a new `bid()` while one is
 *   pending is rejected (no paid call is made).
 *
 * The flow only orchestrates: each instance controller supplies its
 * differences through constructor callbacks — the ad service, the failure
 * sink, and the render start.
 */
internal class SplitBidFlow<T>(
    private val scope: CoroutineScope,
    private val adService: AdService,
    private val flowLog: (status: String, error: String?) -> Unit,
    private val isDestroyed: () -> Boolean,
    private val onFailed: (error: String) -> Unit,
    private val startRender: (requestId: String, descriptor: T) -> Unit,
    /**
     * Extra reason (if any) `load()` must refuse with, instead of starting
     * a render. Read live on every call so state set after construction
     * still gates the next `load()` without rebuilding the flow.
     */
    private val loadBlocked: () -> String? = { null },
) {
    // check() turns a false answer from the service into an IllegalStateException carrying
    // "evaluate failed".
    private val registry = SplitBidRegistry<T>(
        scope = scope,
        flowLog = flowLog,
        notifyLoss = { requestId, reason, floorPrice ->
            check(adService.notifyBidLoss(requestId, reason, floorPrice)) { "evaluate failed" }
        },
        notifyWin = { requestId -> check(adService.notifyBidWin(requestId)) { "evaluate failed" } },
        releaseSession = { requestId -> check(adService.releaseBid(requestId)) { "evaluate failed" } },
    )

    /** Clears the bid registry. */
    fun clear() = registry.clear()

    /**
     * Answers [callback] once: with [BidResult.Failure] ("Instance is
     * destroyed") when already disposed or cancelled, otherwise with the
     * result of [doBid] run on the scope, or a failure carrying its error.
     */
    fun bid(callback: (BidResult) -> Unit, doBid: suspend () -> BidResult) {
        val answer = OneShotAnswer(callback)
        if (isDestroyed()) {
            answer(BidResult.Failure(DESTROYED_ERROR))
        } else {
            // The completion handler only answers when the coroutine ends abnormally (cancelled
            // scope or a throw from doBid), so the callback is never left unanswered. After a
            // normal finish, cause is null and OneShotAnswer has already fired.
            scope.launch { answer(doBid()) }.invokeOnCompletion { cause ->
                if (cause != null) {
                    if (cause is kotlinx.coroutines.CancellationException) {
                        answer(BidResult.Failure(DESTROYED_ERROR))
                    } else {
                        answer(
                            BidResult.Failure(
                                cause.message ?: "bid failed"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * The shared paid `bid()`: fail fast when already disposed, guard
     * against a pending won bid (no paid call is made), run the paid load,
     * resolve the TTL, and — with the instance's descriptor from
     * [descriptorOf] — put the result in the registry, or release it as a
     * rejected loss if a won bid became pending meanwhile.
     */
    suspend fun bid(
        loadParams: AdService.LoadParams,
        descriptorOf: (AdService.Result.Success) -> T,
    ): BidResult {
        if (isDestroyed()) return BidResult.Failure(DESTROYED_ERROR)
        // The paid load runs on the flow's scope. If that scope is cancelled, the load is
        // cancelled too and await() rethrows the cancellation to the caller.
        return scope.async {
            flowLog("bidding-bid-start", null)
            // This is checked before adService.load(), so a rejected bid costs no paid call.
            if (registry.hasWonBidPending()) {
                return@async bidFailure(WON_BID_PENDING_ERROR)
            }
            when (val result = adService.load(loadParams)) {
                is AdService.Result.Success -> {
                    // Absent data is rejected below (requestId required).
                    val data = result.loadResult.responseInfo ?: ResponseData()
                    val requestId = data.requestId
                        ?: return@async bidFailure("requestId is null")
                    // Resolve the backend expSec against the default so the
                    // publisher always sees a concrete TTL.
                    val bid = BidResult.Success(
                        responseData = data.copy(expSec = BidTtl.resolveSec(data.expSec))
                    )
                    // put() refuses when another bid won and became pending while this paid load
                    // ran. The paid result is then released as a loss instead of being dropped
                    // silently.
                    if (registry.put(requestId, descriptorOf(result), bid)) {
                        flowLog("bidding-bid-success", null)
                        bid
                    } else {
                        // The loss is sent on the scope without waiting, so the failure returns
                        // right away.
                        releaseRejectedBid(requestId)
                        bidFailure(WON_BID_PENDING_ERROR)
                    }
                }

                is AdService.Result.Failure -> {
                    flowLog("bidding-bid-failure", result.error)
                    BidResult.Failure(result.error ?: "unknown error")
                }
            }
        }.await()
    }

    /**
     * Starts the render for [bidResult] (fire-and-forget). When disposed the
     * failure sink is told right away; when [loadBlocked] gives a reason,
     * when the request id is missing, or when no result is stored for it,
     * the failure is reported asynchronously on the scope.
     */
    fun load(bidResult: BidResult.Success) {
        // Unlike the other load failures below, a destroyed instance is reported synchronously
        // rather than launched on the scope.
        if (isDestroyed()) {
            try {
                onFailed(DESTROYED_ERROR)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onFailed: ${e.message}")
                rethrowToHost(e)
            }
            return
        }
        loadBlocked()?.let { reason ->
            scope.launch { reportLoadError(reason) }
            return
        }
        val requestId = bidResult.responseData.requestId
        if (requestId == null) {
            scope.launch { reportLoadError("Load failure: invalid bidResult, requestId is null") }
            return
        }
        // consume() removes the entry, so a second load() with the same bidResult finds nothing
        // and reports "not found".
        val descriptor = registry.consume(requestId)
        if (descriptor == null) {
            scope.launch { reportLoadError("Load failure: loaded result not found for request $requestId") }
            return
        }
        flowLog("bidding-load-start", null)
        startRender(requestId, descriptor)
    }

    /**
     * Renders inside one guard: any failure from [render] reports a
     * `"Load failure"` once, goes to [onError], and returns its result.
     * Coroutine cancellation is rethrown untouched.
     */
    suspend fun <R> renderGuard(onError: suspend (Throwable) -> R, render: suspend () -> R): R =
        try {
            render()
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // The failure is reported before onError runs, so it is reported even if onError
            // throws.
            reportLoadError("Load failure: render failed: ${cause.message}")
            onError(cause)
        }

    /**
     * Logs [error], passes it to the failure sink and notifies the service.
     */
    suspend fun reportLoadError(error: String) {
        flowLog("bidding-load", error)
        try {
            onFailed(error)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onFailed: ${e.message}")
            rethrowToHost(e)
        }
        // This runs after the sink and is reached only when the sink returned or the catch above
        // finished normally.
        adService.onAdError(error)
    }

    /** Logs a bid failure and returns it. */
    private fun bidFailure(error: String): BidResult.Failure {
        flowLog("bidding-bid-failure", error)
        return BidResult.Failure(error)
    }

    /**
     * Reports a rejected bid to the service as a loss and logs the outcome.
     */
    private fun releaseRejectedBid(requestId: String) {
        scope.launch {
            runCatching {
                // A rejected bid is reported with reason "expired" and a floor of 0.0. A false
                // answer or throw is only logged.
                check(adService.notifyBidLoss(requestId, SplitBidRegistry.EXPIRED_WINNER_NETWORK, SplitBidRegistry.EXPIRED_WINNER_PRICE)) { "evaluate failed" }
            }.onSuccess { flowLog("bidding-bid-loss", "rejected") }
                .onFailure { cause -> flowLog("bidding-bid-loss", "failed: ${cause.message}") }
        }
    }

    private class OneShotAnswer(private val callback: (BidResult) -> Unit) {
        private val lock = SyncLock()
        private var answered = false
        operator fun invoke(result: BidResult) {
            // Only the flag is flipped under the lock. The callback runs outside it, so a slow or
            // re-entrant callback never holds the lock.
            val first = lock.withLock {
                if (answered) false else { answered = true; true }
            }
            if (first) {
                // The bid's outcome is already decided — a publisher throw
                // in its callback is ignored.
                runCatching { callback(result) }
            }
        }
    }

    companion object {
        /** The error when the instance is already destroyed. */
        const val DESTROYED_ERROR = "Instance is destroyed"

        /** The `bid()` error while a won bid is pending load. */
        const val WON_BID_PENDING_ERROR = "previous won bid is pending load"
    }
}
