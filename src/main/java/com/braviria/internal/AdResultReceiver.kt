package com.braviria.internal

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

/**
 * Receives ad show callbacks through [ResultReceiver] and forwards them to [BaseAdvertising].
 */
internal class AdResultReceiver(
    private val session: BaseAdvertising,
    handler: Handler?,
) : ResultReceiver(handler) {

    // Handle result: first parameter - callback type, the second one - optional data
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Codes: 0 displayed, 1 clicked, 2 hidden, 3 error, 4 show succeeded, 5 rewarded, 6
        // started, 7 ended, 8 noop. Other codes are ignored.
        when (resultCode) {
            // compareAndSet makes the displayed, show-succeeded and rewarded callbacks fire at
            // most once per session, even if the same code arrives again.
            0 -> if (session.isWinner.compareAndSet(false, true)) {
                val adInfo = session.bidInfo
                if (adInfo != null) {
                    // A missing bundle or key counts as false.
                    val hardwareAccelerated = resultData?.getBoolean("hardware_accelerated") ?: false
                    val data = AdLoadParams(deviceAppHardwareAcceleration = hardwareAccelerated)
                    session.adsCenter.onAdDisplayed(adInfo, data)
                }
                session.listener?.notifyDisplayed()
            }
            1 -> session.listener?.notifyClicked()
            2 -> {
                if (session.state == SessionState.ERROR) {
                    val sessionManager = session.sessionManager
                    // Increments under the session manager's lock, so concurrent sessions don't
                    // lose counts.
                    synchronized(sessionManager) {
                        sessionManager.currentSession.adsErrors++
                    }
                }
                // An errored ad is only finished once its show had succeeded
                if (session.state != SessionState.ERROR || session.isShowStarted.get()) {
                    session.state = SessionState.FINISHED
                    // Before release, which drops the listener.
                    session.listener?.notifyHidden()
                    session.release()
                }
            }
            // Code 3 must carry data; a null bundle throws IllegalArgumentException.
            3 -> session.handleErrorBundle(requireNotNull(resultData))
            4 -> if (session.isShowStarted.compareAndSet(false, true)) {
                session.listener?.notifyShowSucceeded()
            }
            5 -> if (session.isRewarded.compareAndSet(false, true)) {
                session.listener?.notifyRewarded()
            }
            6 -> session.listener?.notifyStarted()
            7 -> session.listener?.notifyEnded()
            8 -> session.listener?.notifyNoop()
        }
    }
}
