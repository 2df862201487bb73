/*
 * Wraps an InterstitialAdBase as a no-argument function that calls its dismiss().
 */
package com.solrivia.mobile.interstitialads

internal class DismissFunction(private val receiver: InterstitialAdBase) : () -> Unit {
    override fun invoke() {
        receiver.dismiss()
    }
}
