/*
 * Wraps one BannerView so any plain () -> Unit caller can dismiss it.
 */
package com.solrivia.mobile.bannerads

/**
 * Bound-reference adapter for [BannerView.dismiss].
 */
internal class DismissRef(private val receiver: BannerView) : () -> Unit {
    override fun invoke() {
        receiver.dismiss()
    }
}
