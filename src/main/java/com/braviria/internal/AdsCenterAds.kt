/*
 * Entry points for an ad's life on AdsCenter: loading, the win or loss outcome, show errors and
 * the display mark. Loading, win and loss run as coroutines in the center's scope and return at
 * once. Show errors are tracked on the caller's thread.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Loads an ad into the cache; [callback] gets the session or the error.
 */
internal fun AdsCenter.loadAd(type: AdFormat, request: AdRequest?, callback: (AdSession?, AptError?) -> Unit) {
    // Runs in AdsCenter's scope, whose SupervisorJob keeps one failed load from cancelling its
    // other work.
    launch {
        val session = try {
            // A null request becomes an empty AdRequest.
            cacheManager.awaitJobsAndLoadAd(request ?: AdRequest {}, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't load ad: $type" }
            // The callback gets exactly one of a session or an error. It runs on the scope's
            // dispatcher, not necessarily the caller's thread.
            callback(null, e.toAptError())
            return@launch
        }
        callback(session, null)
    }
}

/**
 * Ends the ad: a shown one (its start signal exists) reports its win; the cache folder goes.
 */
internal fun AdsCenter.sendWin(bidId: String) {
    launch {
        val dir = File(cacheManager.adsDir, bidId)
        val data = File(dir, "data.json")
        // A win is reported only when both data.json and the start signal exist; otherwise the
        // folder is just removed.
        if (data.exists() && File(dir, "ads_start_signal").exists()) {
            cacheManager.finishShow(bidId, AdResultHolder(), AdData(JSONObject(data.readText())))
        }
        // The folder is removed in both cases, after finishShow returns.
        cacheManager.removeAd(bidId)
    }
}

internal fun AdsCenter.sendLoss(reason: LossReason, bidId: String, lossUrl: String?, lossData: JSONObject) {
    // Without a loss URL nothing is sent and the cache folder is left in place.
    if (lossUrl != null) {
        launch { cacheManager.skipShow(bidId, lossData, lossData.optJSONObject("extras"), reason) }
    }
}

internal fun AdsCenter.reportWinError(error: AptError, ad: AdSession, params: AdLoadParams) = reportShowError(error, ad, params, true)

internal fun AdsCenter.reportLossError(error: AptError, ad: AdSession, params: AdLoadParams) = reportShowError(error, ad, params, false)

/**
 * Tracks the event directly rather than in a launched coroutine. deviceAppHardwareAcceleration may
 * be null.
 */
private fun AdsCenter.reportShowError(error: AptError, ad: AdSession, params: AdLoadParams, winner: Boolean) {
    cacheManager.eventTracker.track(
        Event(
            name = "ad_show_error",
            params = mapOf(
                "idBid" to ad.bidId,
                "code" to error.code,
                "message" to error.message,
                "isWinner" to winner,
                "deviceAppHardwareAcceleration" to params.deviceAppHardwareAcceleration,
            ),
        )
    )
}

/**
 * The ad is on screen: the "ad_view" event goes out and the start signal is written.
 */
internal fun AdsCenter.onAdDisplayed(ad: AdSession, params: AdLoadParams) {
    // The copy replaces serverPayload with the server answer's "extras" object, or with null when
    // there is none.
    ad.writeAdStartSignal(params.copy(serverPayload = ad.json.optJSONObject("extras")), cacheManager)
}
