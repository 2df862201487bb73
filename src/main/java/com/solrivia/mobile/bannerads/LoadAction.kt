package com.solrivia.mobile.bannerads

import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ads.AdSize

/**
 * Convenience extension: load [size] with [params] and invoke
 * [callback] with the outcome.
 */
public suspend fun BannerView.loadAndReport(
    size: AdSize,
    params: LoadParams,
    callback: (BannerLoadResult) -> Unit
) {
    // The callback is never invoked if load throws; otherwise it runs exactly once.
    callback(load(size, params))
}
