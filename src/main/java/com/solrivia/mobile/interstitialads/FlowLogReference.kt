/*
 * Adapts an InterstitialAdBase's flowLog to a plain two-argument function value, passing stage and
 * message through unchanged.
 */
package com.solrivia.mobile.interstitialads

internal class FlowLogReference(private val receiver: InterstitialAdBase) : (String, String?) -> Unit {
    override fun invoke(stage: String, message: String?) {
        receiver.flowLog(stage, message)
    }
}
