package com.solrivia.mobile.bannerads

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound-reference adapter for [BannerView.dismiss].
 */
internal class DismissRef(receiver: Any) : FunctionReferenceImpl(
    0, receiver, BannerView::class.java, "dismiss", "dismiss()V", 0
), () -> Unit {
    /**
     * The receiver must be a BannerView, or the cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as BannerView).dismiss()
    }
}
