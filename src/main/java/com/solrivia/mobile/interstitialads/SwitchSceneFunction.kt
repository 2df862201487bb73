/*
 * Wraps an InterstitialAdBase as a function of one Int that forwards that index to switchScene().
 */
package com.solrivia.mobile.interstitialads

internal class SwitchSceneFunction(private val receiver: InterstitialAdBase) : (Int) -> Unit {
    override fun invoke(index: Int) {
        receiver.switchScene(index)
    }
}
