/*
 * Maps integer result codes sent through the ResultReceiver onto the ad's state and its listener
 * callbacks. Display, show-succeeded and reward codes each pass an atomic compareAndSet guard, so
 * each fires at most once per ad, while code 2 ends the session and releases the ad.
 */
package com.braviria.internal

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

/**
 * Receives ad show callbacks through [ResultReceiver] and forwards them to [BaseAdvertising].
 */
internal class AdResultReceiver(
    private val ad: BaseAdvertising,
    handler: Handler?,
) : ResultReceiver(handler) {

    // Handle result: first parameter - callback type, the second one - optional data
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        when (resultCode) {
            // Only the first display code reports to adsCenter, and only when bidInfo is set; the
            // listener is notified even when bidInfo is null.
            0 -> if (ad.isWinner.compareAndSet(false, true)) {
                val adInfo = ad.bidInfo
                if (adInfo != null) {
                    // A missing bundle or a missing key yields false.
                    val hardwareAccelerated = resultData?.getBoolean("hardware_accelerated") ?: false
                    val data = AdLoadParams(deviceAppHardwareAcceleration = hardwareAccelerated)
                    ad.adsCenter.onAdDisplayed(adInfo, data)
                }
                ad.listener?.notifyDisplayed()
            }
            // Clicks have no guard, so each code 1 notifies the listener again.
            1 -> ad.listener?.notifyClicked()
            2 -> {
                if (ad.state == SessionState.ERROR) {
                    val sessionManager = ad.sessionManager
                    synchronized(sessionManager) {
                        // The counter is incremented under the sessionManager lock so that
                        // increments from different threads are not lost.
                        sessionManager.currentSession.adsErrors++
                    }
                }
                // An errored ad is only finished once its show had succeeded
                if (ad.state != SessionState.ERROR || ad.isShowStarted.get()) {
                    ad.state = SessionState.FINISHED
                    // Before release, which drops the listener.
                    ad.listener?.notifyHidden()
                    ad.release()
                }
            }
            // A null bundle makes requireNotNull throw IllegalArgumentException instead of
            // reaching handleErrorBundle.
            3 -> ad.handleErrorBundle(requireNotNull(resultData))
            4 -> if (ad.isShowStarted.compareAndSet(false, true)) {
                ad.listener?.notifyShowSucceeded()
            }
            5 -> if (ad.isRewarded.compareAndSet(false, true)) {
                ad.listener?.notifyRewarded()
            }
            6 -> ad.listener?.notifyStarted()
            7 -> ad.listener?.notifyEnded()
            8 -> ad.listener?.notifyNoop()
        }
    }
}
