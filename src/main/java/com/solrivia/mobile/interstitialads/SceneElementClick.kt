/*
 * Passes the scene and element indices straight to adService.onSceneElementClick, suspending until
 * it returns.
 */
package com.solrivia.mobile.interstitialads

internal suspend fun InterstitialAdBase.sceneElementClick(sceneIndex: Int, elementIndex: Int) {
    adService.onSceneElementClick(sceneIndex, elementIndex)
}
