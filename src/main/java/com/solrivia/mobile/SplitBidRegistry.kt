package com.solrivia.mobile

/**
 * Nulls all three callbacks, dropping the references this result held to them.
 */
internal fun BidResult.Success.clearActions() {
    notifyWinAction = null
    notifyLossAction = null
    onExpired = null
}
