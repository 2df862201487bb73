/*
 * Turns a render Throwable into an AdDialog.LoadFailure, using "render failed" when the Throwable
 * has no message.
 */
package com.solrivia.mobile.interstitialads

internal class RenderFailureMapper : suspend (Throwable) -> AdDialog.LoadResult {
    override suspend fun invoke(t: Throwable): AdDialog.LoadResult =
        AdDialog.LoadFailure(t.message ?: "render failed")
}
