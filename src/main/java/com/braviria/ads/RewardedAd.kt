/*
 * Declares the rewarded ad type and its callbacks. load creates a new RewardedAdImpl on each call
 * and passes it the request, which may be null, along with the callback. The show listener adds
 * onRewarded to the usual show events.
 */
package com.braviria.ads

import com.braviria.internal.RewardedAdImpl

interface RewardedAd : Advertising {
    fun setOnAdShowListener(listener: RewardedAdShowListener?)

    companion object {
        @JvmStatic
        fun load(request: AdRequest?, callback: RewardedAdLoadCallback) {
            RewardedAdImpl().loadAdvertising(request, callback)
        }
    }
}

interface RewardedAdLoadCallback : AdLoadCallback<RewardedAd>

interface RewardedAdShowListener {
    fun onAdDisplayed(advertising: RewardedAd)

    fun onAdClicked(advertising: RewardedAd)

    fun onAdHidden(advertising: RewardedAd)

    fun onAdDisplayFailed(advertising: RewardedAd, error: AptError)

    fun onRewarded(advertising: RewardedAd)
}
