/*
 * Models a bid outcome: Success carries the response data plus callbacks for expiry, win and loss,
 * and Failure carries an error message.
 */
package com.solrivia.mobile

sealed class BidResult {
    data class Success(val responseData: ResponseData) : BidResult() {
        var onExpired: (() -> Unit)? = null
        internal var notifyWinAction: (() -> Unit)? = null
        internal var notifyLossAction: ((String, Double) -> Unit)? = null

        fun notifyWin() {
            // If the action has not been assigned, the call does nothing.
            notifyWinAction?.invoke()
        }

        fun notifyLoss(winnerNetwork: String, winnerPrice: Double) {
            notifyLossAction?.invoke(winnerNetwork, winnerPrice)
        }
    }

    data class Failure(val error: String) : BidResult()
}
