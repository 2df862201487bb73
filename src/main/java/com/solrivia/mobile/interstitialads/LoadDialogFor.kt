/*
 * Casts the result to Success, throwing ClassCastException for any other result, then loads the
 * dialog from its loadResult.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService

internal suspend fun InterstitialAdBase.loadDialogFor(result: AdService.Result): AdDialog.LoadResult {
    return loadDialog((result as AdService.Result.Success).loadResult)
}
