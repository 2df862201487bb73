/*
 * Successful outcome of an interstitial load, carrying the received ResponseData.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ResponseData

data class InterstitialLoadSuccess(val responseData: ResponseData) : InterstitialLoadResult()
