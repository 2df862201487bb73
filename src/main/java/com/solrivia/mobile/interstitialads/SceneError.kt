/*
 * Passes the scene index and error text straight to adService.onSceneError, suspending until it
 * returns.
 */
package com.solrivia.mobile.interstitialads

internal suspend fun InterstitialAdBase.sceneError(sceneIndex: Int, error: String) {
    adService.onSceneError(sceneIndex, error)
}
