/*
 * Lets any (Int) -> Unit consumer switch the held BannerView's scene by index.
 */
package com.solrivia.mobile.bannerads

/**
 * Bound-reference adapter for [BannerView.switchScene].
 */
internal class SwitchSceneRef(private val receiver: BannerView) : (Int) -> Unit {
    override fun invoke(scene: Int) {
        receiver.switchScene(scene)
    }
}
