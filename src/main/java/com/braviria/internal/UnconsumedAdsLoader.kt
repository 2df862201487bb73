/*
 * Scans the ad cache directory once and settles the entries found there. Entries without readable
 * JSON are deleted, and readable ones are reported as finished or skipped before being removed
 * from the cache.
 */
package com.braviria.internal

import java.io.File
import org.json.JSONObject

/**
 * Processes ads left unconsumed in the cache directory.
 */
internal class UnconsumedAdsLoader(private val cache: AdCacheManager) {

    suspend fun load() {
        val cacheRoot = cache.adsDir
        val localAdsDirs = cacheRoot.listFiles()
        // clearJob is completed right after listing and before any entry is handled, even when
        // listFiles found nothing or returned null.
        cache.clearJob.complete()

        if (localAdsDirs.isNullOrEmpty()) {
            AdsLogger.ADS.d { "There is no unconsumed ads in the cache" }
            return
        }
        // Each entry, plain files included, is paired with a data.json path; an entry without that
        // file is passed to deleteDirectory.
        val localAdsJsons = localAdsDirs.map { it to File(it, "data.json") }
        localAdsJsons.forEach { (adDir, adJson) ->
            if (!adJson.exists() || !adJson.isFile) {
                AdsLogger.ADS.d { "There is no json in $adDir" }
                adDir.deleteDirectory()
                return@forEach
            }
            var content = adJson.readText()
            if (content.isEmpty()) {
                AdsLogger.ADS.d { "Json file is broken $adJson" }
                adDir.deleteDirectory()
                return@forEach
            }
            val response = try {
                CacheResponse(JSONObject(content))
            } catch (e: Exception) {
                AdsLogger.ADS.w(e) { "Json file is broken $adJson, couldn't read it." }
                adDir.deleteDirectory()
                return@forEach
            }
            val startSignal = File(adDir, "ads_start_signal")
            if (startSignal.exists()) {
                // Showing had already started, so it is finished; otherwise it is skipped
                val data = AdData(json = response.json)
                cache.finishShow(response.adId, AdResultHolder(), data)
            } else {
                cache.skipShow(response.adId, response.json, response.extras, LossReason.SKIP_SHOWING)
            }

            // removeAd is called after either branch, so a readable entry does not stay cached
            // past this pass.
            cache.removeAd(response.adId)
        }
    }
}
