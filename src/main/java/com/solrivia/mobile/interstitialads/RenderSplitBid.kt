/*
 * Suspend step that marks requestId's bid as displayed, then loads the descriptor's load result
 * into the dialog.
 */
package com.solrivia.mobile.interstitialads

internal class RenderSplitBid(
    private val base: InterstitialAdBase,
    private val requestId: String,
    private val descriptor: InterstitialAdBase.ShowDescriptor,
) : suspend () -> AdDialog.LoadResult {
    override suspend fun invoke(): AdDialog.LoadResult {
        val ok = base.adService.setDisplayedBid(requestId)
        // A false result is only logged, and the dialog load still goes ahead.
        if (!ok) base.flowLog("bidding-load", "setDisplayedBid evaluate failed")
        return base.loadDialog(descriptor.result.loadResult)
    }
}
