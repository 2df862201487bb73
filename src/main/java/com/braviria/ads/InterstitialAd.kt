/*
 * Declares the interstitial ad type and its callbacks. load creates a new InterstitialAdImpl on
 * each call and passes it the request, which may be null, along with the callback. Showing is
 * reported through InterstitialAdShowListener.
 */
package com.braviria.ads

import com.braviria.internal.InterstitialAdImpl

interface InterstitialAd : Advertising {
    fun setOnAdShowListener(listener: InterstitialAdShowListener?)

    companion object {
        @JvmStatic
        fun load(request: AdRequest?, callback: InterstitialAdLoadCallback) {
            InterstitialAdImpl().loadAdvertising(request, callback)
        }
    }
}

interface InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>

interface InterstitialAdShowListener {
    fun onAdDisplayed(advertising: InterstitialAd)

    fun onAdClicked(advertising: InterstitialAd)

    fun onAdHidden(advertising: InterstitialAd)

    fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError)
}
