package com.solrivia.mobile.bannerads

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound-reference adapter for [BannerView.startSplitRender].
 */
internal class StartSplitRenderRef(receiver: Any) : FunctionReferenceImpl(
    2, receiver, BannerView::class.java, "startSplitRender",
    "startSplitRender(Ljava/lang/String;Lcom/solrivia/mobile/bannerads/BannerSplitBidController\$ShowDescriptor;)V", 0
), (String, BannerSplitBidController.ShowDescriptor) -> Unit {
    /**
     * The JVM descriptor above must match startSplitRender's parameters; $ marks ShowDescriptor as
     * nested in BannerSplitBidController.
     */
    override fun invoke(p1: String, p2: BannerSplitBidController.ShowDescriptor) {
        (receiver as BannerView).startSplitRender(p1, p2)
    }
}
