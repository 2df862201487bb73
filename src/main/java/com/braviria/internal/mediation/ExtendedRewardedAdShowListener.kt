package com.braviria.internal.mediation

import com.braviria.ads.RewardedAdShowListener

/**
 * A rewarded show listener that also hears when the ad's content starts, ends and was shown.
 */
interface ExtendedRewardedAdShowListener : RewardedAdShowListener {
    /**
     * Reports the ad content's start, on top of RewardedAdShowListener's callbacks.
     */
    fun onAdStarted()

    fun onAdEnded()

    fun onAdShowSucceeded()
}
