package com.solrivia.mobile

import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bid registry holding a single "prepared bid, pending render" slot for a
 * two-stage (prepare, then show) flow.
 *
 * The slot is either empty, prepared-but-not-yet-won, or prepared-and-won.
 * A prepared value that was never won is evicted (its onExpired and notifyLoss
 * fire) when a new value is put or the registry is cleared. While a won slot is
 * still pending, a new [put] is rejected.
 *
 * Each bid's timeout and notify actions are bound to the requestId captured when
 * they were wired, so a stale timeout or action never touches a newer slot.
 */
internal class SplitBidRegistry<T>(
    private val scope: CoroutineScope,
    private val flowLog: (event: String, payload: String?) -> Unit,
    private val notifyLoss: suspend (requestId: String, network: String, sessionPrice: Double) -> Unit,
    private val notifyWin: suspend (requestId: String) -> Unit,
    /** Called when a won bid expires after the win (instead of notifyLoss). */
    private val releaseSession: suspend (requestId: String) -> Unit = {},
) {
    /**
     * The slot. [requestId]/[value]/[bid] are fixed at [put]; [won] is the only
     * mutated field and is mutated under [lock].
     */
    private class Slot<T>(
        val requestId: String,
        val value: T,
        val bid: BidResult.Success,
        var won: Boolean = false,
    )

    // Guards slot, expiryJob and Slot.won; every helper named ...Locked expects it held.
    private val lock = SyncLock()
    private var slot: Slot<T>? = null

    /** The currently-pending expiry timer, cancelled whenever the slot is cleared
     *  or the timer is rescheduled. */
    private var expiryJob: Job? = null

    fun hasWonBidPending(): Boolean = lock.withLock { slot?.won == true }

    /**
     * Store a freshly prepared value. Evicts any previous not-yet-won value first,
     * firing its onExpired and notifyLoss off-`lock`.
     *
     * Returns `true` iff the value was stored. If a won slot is still pending, the
     * value is rejected and `false` is returned.
     */
    fun put(requestId: String, value: T, bidSuccess: BidResult.Success): Boolean {
        var evicted: Evicted? = null
        val stored =
            lock.withLock {
                // A won slot blocks put until consume, clear or expiry removes it.
                if (slot?.won == true) {
                    // Don't orphan a won bid: reject the second prepare.
                    return@withLock false
                }
                // Eviction is captured under the lock and fired only after it is released, at
                // fireEvicted below.
                evicted = evictLocked()
                slot = Slot(requestId, value, bidSuccess)
                wireBidActionsLocked(requestId, bidSuccess)
                scheduleExpiryLocked(requestId, bidSuccess)
                true
            }
        fireEvicted(evicted)
        return stored
    }

    /** Consume [requestId]'s value, cleared synchronously so a second call
     *  returns `null`. A requestId mismatch leaves the slot intact and returns
     *  `null`. */
    fun consume(requestId: String): T? =
        lock.withLock {
            val s = slot
            if (s != null && s.requestId == requestId) {
                // Clearing cancels the expiry timer, so a consumed bid never gets notifyLoss,
                // releaseSession or onExpired from this registry.
                clearSlotLocked()
                s.value
            } else {
                null
            }
        }

    /**
     * Evict the current value without consuming it. Runs the evicted value's
     * actions off-`lock`.
     */
    fun clear() {
        // A won slot is still cleared here, but evictLocked returns null for it, so nothing fires.
        val evicted = lock.withLock { evictLocked() }
        fireEvicted(evicted)
    }

    /** A captured snapshot of a cleared slot's fire-outside-lock actions. */
    private class Evicted(
        val requestId: String,
        val onExpired: (() -> Unit)?,
    )

    /** Clear the current slot under `lock`, returning what to fire off-`lock`
     *  (the prepared-unwon value's actions, or null if it was won or empty). */
    private fun evictLocked(): Evicted? {
        val cur = slot
        val evicted =
            if (cur != null && !cur.won) {
                // onExpired is captured here because clearSlotLocked, called just after, runs
                // clearActions on this bid.
                Evicted(cur.requestId, cur.bid.onExpired)
            } else {
                null
            }
        clearSlotLocked()
        return evicted
    }

    /** Off-`lock`: notifyLoss + onExpired for an evicted value. */
    private fun fireEvicted(evicted: Evicted?) {
        if (evicted == null) return
        flowLog("bidding-bid-expired", "evicted")
        // The slot is already cleared when this runs and the lock is not held, so callbacks may
        // call back into the registry.
        scope.launch {
            runCatching { notifyLoss(evicted.requestId, EXPIRED_WINNER_NETWORK, EXPIRED_WINNER_PRICE) }
                .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
        }
        try {
            evicted.onExpired?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onExpired: ${e.message}")
            // The error is logged first, then handed to rethrowToHost; the loss report above was
            // already launched.
            rethrowToHost(e)
        }
    }

    /** Clear the slot only if it still owns [requestId]. Returns whether it
     *  was cleared. */
    private fun invalidateLocked(requestId: String): Boolean {
        val s = slot
        if (s == null || s.requestId != requestId) return false
        clearSlotLocked()
        return true
    }

    private fun clearSlotLocked() {
        cancelExpiryLocked()
        // Uses the slot before it is nulled on the next line; reversing the order would skip
        // clearActions.
        slot?.bid?.clearActions()
        slot = null
    }

    /**
     * Wire the network notify actions onto [bidSuccess], bound to [requestId].
     */
    private fun wireBidActionsLocked(requestId: String, bidSuccess: BidResult.Success) {
        bidSuccess.notifyLossAction = { network, price ->
            val invalidated =
                lock.withLock {
                    // A loss for a request that has already won is ignored.
                    val s = slot
                    // A requestId that no longer owns the slot also yields false, so a stale
                    // action never clears a newer bid.
                    if (s != null && s.requestId == requestId && s.won) false else invalidateLocked(requestId)
                }
            if (invalidated) {
                scope.launch {
                    runCatching { notifyLoss(requestId, network, price) }
                        .onSuccess { flowLog("bidding-bid-loss", "$network:$price") }
                        .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
                }
            }
        }
        bidSuccess.notifyWinAction = {
            val claimed =
                lock.withLock {
                    val s = slot
                    // Only the first win for the current requestId claims the slot; repeats and
                    // stale ids return false and send no notifyWin.
                    if (s != null && s.requestId == requestId && !s.won) {
                        s.won = true
                        // Restart the timer for the won bid; on expiry it releases
                        // the session instead of reporting a loss.
                        scheduleExpiryLocked(requestId, bidSuccess, fireLoss = false)
                        true
                    } else {
                        false
                    }
                }
            if (claimed) {
                // Win is reported outside the lock; a failure is only logged and the slot stays
                // won.
                scope.launch {
                    runCatching { notifyWin(requestId) }
                        .onSuccess { flowLog("bidding-bid-win", null) }
                        .onFailure { flowLog("bidding-bid-win", "failed: ${it.message}") }
                }
            }
        }
    }

    /** Start the expiry timer using [BidTtl.resolveSec] over the response's
     *  expiry. With [fireLoss] a pending bid reports notifyLoss on expiry;
     *  without it (after a win) the session is released via [releaseSession].
     *  onExpired fires in both cases. */
    private fun scheduleExpiryLocked(
        requestId: String,
        bidSuccess: BidResult.Success,
        fireLoss: Boolean = true,
    ) {
        // Only one timer runs at a time. A win replaces the loss timer with a release timer.
        cancelExpiryLocked()
        val ttlSec = BidTtl.resolveSec(bidSuccess.responseData.expSec)
        expiryJob =
            scope.launch {
                // Converts seconds to milliseconds as a Long, e.g. 30 s waits 30000 ms.
                delay(ttlSec * 1000L)
                // Read before the lock because invalidateLocked clears the slot and runs
                // clearActions on this bid; the callback captured here is what fires below.
                val onExpired = bidSuccess.onExpired
                val invalidated =
                    lock.withLock {
                        // In fireLoss mode a bid that has won in the meantime is left alone.
                        val s = slot
                        // Covers a loss-mode timer that was already past its delay when the win
                        // rescheduled it. A mismatched or empty slot also yields false via
                        // invalidateLocked.
                        if (fireLoss && s != null && s.requestId == requestId && s.won) false
                        else invalidateLocked(requestId)
                    }
                if (invalidated) {
                    flowLog("bidding-bid-expired", if (fireLoss) null else "after win")
                    if (fireLoss) {
                        scope.launch {
                            runCatching { notifyLoss(requestId, EXPIRED_WINNER_NETWORK, EXPIRED_WINNER_PRICE) }
                                .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
                        }
                    } else {
                        scope.launch {
                            runCatching { releaseSession(requestId) }
                                .onFailure { flowLog("bidding-bid-expired", "release failed: ${it.message}") }
                        }
                    }
                    if (onExpired != null) {
                        try {
                            onExpired()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            flowLog("publisher-callback-threw", "onExpired: ${e.message}")
                            rethrowToHost(e)
                        }
                    }
                }
            }
    }

    /** Cancel the pending expiry timer. */
    private fun cancelExpiryLocked() {
        expiryJob?.cancel()
        expiryJob = null
    }

    companion object {
        const val EXPIRED_WINNER_NETWORK = "expired"
        const val EXPIRED_WINNER_PRICE = 0.0
    }
}

/**
 * Nulls all three callbacks, dropping the references this result held to them.
 */
internal fun BidResult.Success.clearActions() {
    notifyWinAction = null
    notifyLossAction = null
    onExpired = null
}
