/*
 * Routes display tracking for requestId through splitBid, then shows the descriptor's ad size and
 * load result.
 */
package com.solrivia.mobile.bannerads

suspend fun BannerView.showSplitDescriptor(
    requestId: String,
    descriptor: BannerSplitBidController.ShowDescriptor,
) {
    splitBid.routeDisplayTracking(requestId)
    show(descriptor.adSize, descriptor.result.loadResult)
}
