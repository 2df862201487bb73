package com.solrivia.mobile.bannerads

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Adapter that turns the [BannerView.dismiss] member function into a
 * no-arg lambda.
 */
internal class DismissAdRef(receiver: Any) : FunctionReferenceImpl(
    0, receiver, BannerView::class.java, "dismiss", "dismiss()V", 0
), () -> Unit {
    /**
     * Calls the same member as DismissRef; the receiver must be a BannerView.
     */
    override fun invoke() {
        (receiver as BannerView).dismiss()
    }
}
