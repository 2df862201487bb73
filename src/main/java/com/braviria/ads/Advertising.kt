package com.braviria.ads

import android.app.Activity

/**
 * A loaded full-screen ad.
 */
interface Advertising {
    fun canShowAd(): Boolean

    fun show(activity: Activity)

    /**
     * Ends the ad: a loaded ad never shown is reported as lost.
     */
    fun release()
}

/**
 * T is the ad type delivered, so interstitial and rewarded callbacks get their own type.
 */
interface AdLoadCallback<T : Advertising> {
    fun onAdLoaded(advertising: T)

    fun onAdLoadFailed(error: AptError)
}
