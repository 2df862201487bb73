package com.solrivia.mobile.bannerads

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound-reference adapter for [BannerView.switchScene].
 */
internal class SwitchSceneRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, BannerView::class.java, "switchScene", "switchScene(I)V", 0
), (Int) -> Unit {
    /**
     * Arity 1 and descriptor switchScene(I)V must match this call; the receiver must be a
     * BannerView.
     */
    override fun invoke(p1: Int) {
        (receiver as BannerView).switchScene(p1)
    }
}
