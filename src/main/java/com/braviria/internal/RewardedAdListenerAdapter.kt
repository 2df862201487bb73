/*
 * Routes show callbacks to a public rewarded listener, posting each onto the main thread with
 * Threading.runOnMainThread and passing the ad to the listener methods that take one. The listener
 * type is tested on the calling thread, so no task is scheduled for start, end or show-succeeded
 * when the listener is a plain one.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.ads.RewardedAdShowListener
import com.braviria.internal.mediation.ExtendedRewardedAdShowListener

/**
 * Forwards [AdShowCallback] events to a [RewardedAdShowListener] on the main thread.
 * Start, end and show-succeeded events reach only an [ExtendedRewardedAdShowListener].
 */
internal class RewardedAdListenerAdapter(
    private val ad: RewardedAdImpl,
    private val listener: RewardedAdShowListener,
) : AdShowCallback {

    override fun notifyStarted() {
        if (listener is ExtendedRewardedAdShowListener) {
            Threading.runOnMainThread { dispatchAdStarted() }
        }
    }

    override fun notifyShowSucceeded() {
        if (listener is ExtendedRewardedAdShowListener) {
            Threading.runOnMainThread { dispatchAdShowSucceeded() }
        }
    }

    /**
     * Displayed, hidden, clicked, rewarded and display-failure events reach any listener type.
     */
    override fun notifyDisplayed() {
        Threading.runOnMainThread { dispatchAdDisplayed() }
    }

    override fun notifyEnded() {
        if (listener is ExtendedRewardedAdShowListener) {
            Threading.runOnMainThread { dispatchAdEnded() }
        }
    }

    override fun notifyHidden() {
        Threading.runOnMainThread { dispatchAdHidden() }
    }

    override fun notifyClicked() {
        Threading.runOnMainThread { dispatchAdClicked() }
    }

    override fun notifyRewarded() {
        Threading.runOnMainThread { dispatchRewarded() }
    }

    /**
     * Nothing is posted, so no main-thread task is created for this event.
     */
    override fun notifyNoop() = Unit // Do nothing

    /**
     * The AptError is passed through to the listener unchanged.
     */
    override fun notifyDisplayFailed(error: AptError) {
        Threading.runOnMainThread { dispatchAdDisplayFailed(error) }
    }

    private companion object {

        /**
         * These casts depend on the is checks in the notify methods; calling the extensions
         * directly with a plain listener would throw ClassCastException.
         */
        fun RewardedAdListenerAdapter.dispatchAdStarted() = (listener as ExtendedRewardedAdShowListener).onAdStarted()
        fun RewardedAdListenerAdapter.dispatchAdDisplayed() = listener.onAdDisplayed(ad)
        fun RewardedAdListenerAdapter.dispatchAdEnded() = (listener as ExtendedRewardedAdShowListener).onAdEnded()
        fun RewardedAdListenerAdapter.dispatchAdHidden() = listener.onAdHidden(ad)
        fun RewardedAdListenerAdapter.dispatchAdShowSucceeded() =
            (listener as ExtendedRewardedAdShowListener).onAdShowSucceeded()

        fun RewardedAdListenerAdapter.dispatchAdClicked() = listener.onAdClicked(ad)
        fun RewardedAdListenerAdapter.dispatchRewarded() = listener.onRewarded(ad)
        fun RewardedAdListenerAdapter.dispatchAdDisplayFailed(error: AptError) =
            listener.onAdDisplayFailed(ad, error)
    }
}
