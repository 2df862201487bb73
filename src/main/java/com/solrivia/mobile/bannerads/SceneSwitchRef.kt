package com.solrivia.mobile.bannerads

/**
 * Adapter that turns the [BannerView.switchScene] member function into a
 * one-arg lambda.
 */
internal class SceneSwitchRef(private val receiver: BannerView) : (Int) -> Unit {
    /**
     * Same target as SwitchSceneRef; the index reaches switchScene unchecked.
     */
    override fun invoke(scene: Int) {
        receiver.switchScene(scene)
    }
}
