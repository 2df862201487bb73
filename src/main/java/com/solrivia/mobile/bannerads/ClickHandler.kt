package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.interstitialads.rethrowToHost

import java.util.concurrent.CancellationException

/**
 * Extension: handle a scene [url] click. Forwards through ClickManager,
 * then notifies the publisher and AdService. A failure in the publisher's
 * onClicked callback is logged and handed back to the host; cancellation
 * is propagated unchanged.
 */
internal suspend fun BannerView.handleSceneClick(url: String, scene: WebViewScene, sceneIndex: Int) {
    clickManager.processClick(url, scene.clickBrowser)
    try {
        onClicked?.invoke()
    } catch (co: CancellationException) {
        // Cancellation must escape untouched, not be logged as a publisher callback failure.
        throw co
    } catch (t: Throwable) {
        flowLog("publisher-callback-threw", "onClicked: ${t.message}")
        t.rethrowToHost()
    }
    // After a publisher failure this is reached only if rethrowToHost returns.
    adService.onSceneClick(sceneIndex, url)
    adService.onAdClick()
}
