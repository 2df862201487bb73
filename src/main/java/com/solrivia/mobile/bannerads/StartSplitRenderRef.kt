/*
 * Lets code that takes a (String, ShowDescriptor) -> Unit function start a split render on the
 * held BannerView.
 */
package com.solrivia.mobile.bannerads

/**
 * Bound-reference adapter for [BannerView.startSplitRender].
 */
internal class StartSplitRenderRef(private val receiver: BannerView) :
    (String, BannerSplitBidController.ShowDescriptor) -> Unit {
    override fun invoke(requestId: String, descriptor: BannerSplitBidController.ShowDescriptor) {
        // Both arguments pass through unchanged and in order.
        receiver.startSplitRender(requestId, descriptor)
    }
}
