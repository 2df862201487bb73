package com.solrivia.mobile.bannerads

/**
 * Adapter that turns the [BannerView.dismiss] member function into a
 * no-arg lambda.
 */
internal class DismissAdRef(private val receiver: BannerView) : () -> Unit {
    /**
     * Calls the same member as DismissRef; the receiver must be a BannerView.
     */
    override fun invoke() {
        receiver.dismiss()
    }
}
