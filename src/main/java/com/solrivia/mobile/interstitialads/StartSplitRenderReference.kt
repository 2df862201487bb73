/*
 * Adapts InterstitialAdBase.startSplitRender to a function value that takes a request id and a
 * show descriptor.
 */
package com.solrivia.mobile.interstitialads

internal class StartSplitRenderReference(private val receiver: InterstitialAdBase) : (String, InterstitialAdBase.ShowDescriptor) -> Unit {
    override fun invoke(requestId: String, descriptor: InterstitialAdBase.ShowDescriptor) {
        receiver.startSplitRender(requestId, descriptor)
    }
}
