/*
 * Suspends on load with the given parameters, then passes its result to callback; if load throws,
 * callback is never called.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.LoadParams

@Suppress("unused")
suspend fun InterstitialAdBase.loadAndReport(
    callback: (InterstitialLoadResult) -> Unit,
    loadParams: LoadParams
) {
    callback(load(loadParams))
}
