package com.solrivia.mobile.interstitialads

internal suspend fun InterstitialAdBase.sceneClick(sceneIndex: Int, url: String) {
    // Host-app code goes first. A throw from it is logged and handed back to the host;
    // cancellation propagates untouched.
    try {
        onClicked?.invoke()
    } catch (t: Throwable) {
        if (t is kotlinx.coroutines.CancellationException) throw t
        flowLog("publisher-callback-threw", "onClicked: ${t.message}")
        rethrowToHost(t)
    }
    // Reached when onClicked is null or returns normally. The scene click is reported before the
    // generic ad click.
    adService.onSceneClick(sceneIndex, url)
    adService.onAdClick()
}
