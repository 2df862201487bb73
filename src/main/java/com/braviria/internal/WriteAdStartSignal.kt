/*
 * Records an ad view for this session's bid, then creates an ads_start_signal marker file in the
 * bid's folder under the cache manager's ads directory.
 */
package com.braviria.internal

import java.io.File

internal fun AdSession.writeAdStartSignal(adData: AdLoadParams, cacheManager: AdCacheManager) {
    val idBid = this.bidId
    // The format comes from the session and overrides the one in adData.
    val params = adData.copy(format = this.format)
    with(cacheManager) {
        eventTracker.track(
            Event(
                name = "ad_view",
                params = mutableMapOf<String, Any>("idBid" to idBid).apply {
                    params.deviceAppHardwareAcceleration?.let {
                        put("deviceAppHardwareAcceleration", it)
                    }
                    params.serverPayload?.let {
                        put("serverPayload", it.toMap())
                    }
                },
            ),
        )
        try {
            val adStartSignalFile = File(adsDir, "$idBid/ads_start_signal")
            // createNewFile returns false if the marker already exists, which is only logged; I/O
            // errors are also logged rather than thrown.
            val created = adStartSignalFile.createNewFile()
            AdsLogger.ADS.info { "ad start signal was created $created for $idBid" }
        } catch (e: Exception) {
            AdsLogger.ADS.error(e) { "Couldn't create ad start signal for $idBid" }
        }
    }
}
