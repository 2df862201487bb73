package com.solrivia.mobile.bannerads

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Adapter that turns the [BannerView.switchScene] member function into a
 * one-arg lambda.
 */
internal class SceneSwitchRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, BannerView::class.java, "switchScene", "switchScene(I)V", 0
), (Int) -> Unit {
    /**
     * Same target as SwitchSceneRef; the index reaches switchScene unchecked.
     */
    override fun invoke(p1: Int) {
        (receiver as BannerView).switchScene(p1)
    }
}
