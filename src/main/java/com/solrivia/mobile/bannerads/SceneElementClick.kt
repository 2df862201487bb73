package com.solrivia.mobile.bannerads

/**
 * Extension: report a click on the button element [buttonIndex] of the
 * scene [sceneIndex] to the ad service.
 */
internal suspend fun BannerView.sceneElementClick(sceneIndex: Int, buttonIndex: Int) {
    // Both indexes are passed through unchecked; this suspends until the service returns.
    adService.onSceneElementClick(sceneIndex, buttonIndex)
}
