package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize

/**
 * After a successful load, display the creative from [result] by calling
 * [BannerView.show]. [result] is expected to be a successful one.
 */
public suspend fun BannerView.showLoadedResult(size: AdSize, result: AdService.Result) {
    // Any result other than Success fails this cast with ClassCastException before show runs.
    show(size, (result as AdService.Result.Success).loadResult)
}
