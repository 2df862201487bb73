/*
 * Stores ad files and prefetched files in two folders under the app-private "braviria" directory
 * and decides when the prefetched set is refreshed. prefetchIfStale checks a timestamp kept in
 * SharedPreferences against the configured timeout, and runs PrefetchJob on the limited IO
 * dispatcher only when a refresh is due. The prefetch and clear paths complete the two
 * CompletableJob fields, so other code can wait on them. finishShow and skipShow report an ad's
 * outcome through the event tracker, using the win or loss URL from the ad's cached JSON.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import android.net.Uri
import java.io.File
import java.net.URL
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * Manages ad caching and prefetching. This class encapsulates file storage
 * for ad-related data.
 */
internal class AdCacheManager(
    private val context: Context,
    private val prefsProvider: Lazy<SharedPreferences>,
    val config: ConfigResolver,
    val eventTracker: EventTracker,
    val fileLoader: FileDownloader,
    val requester: MessageRequester,
    private val sendingQueue: MessageSender
) {
    /**
     * Recomputed on every access, creating the folder under the app-private "braviria" directory
     * if missing.
     */
    val adsDir: File
        get() = context.getDir("braviria", Context.MODE_PRIVATE)
            .resolve("ads").also { file ->
                if (!file.exists()) {
                    file.mkdirs()
                }
            }

    val prefetchDir: File
        get() = context.getDir("braviria", Context.MODE_PRIVATE)
            .resolve("prefetch").also { file ->
                if (!file.exists()) {
                    file.mkdirs()
                }
            }

    /**
     * Completed when prefetchIfStale ends, whether it prefetched, skipped or threw.
     */
    @Volatile
    var prefetchJob: CompletableJob = Job()

    /**
     * Completed when clearPrefetch ends, even if deleting failed.
     */
    @Volatile
    var clearJob: CompletableJob = Job()

    suspend fun clearAds() {
        try {
            withContext(Threading.limitedIoDispatcher.value) {
                deleteAdFiles()
            }
        } catch (e: Exception) {
            prefetchJob.complete()
            throw e
        }
    }

    suspend fun clearPrefetch() {
        try {
            withContext(Threading.limitedIoDispatcher.value) {
                deletePrefetchFiles()
            }
        } finally {
            clearJob.complete()
        }
    }

    suspend fun prefetchIfStale() {
        try {
            // Despite its name, this is the time when the next prefetch falls due: the last
            // timestamp plus config.prefetchTimeout. With a stored 1000 and a timeout of 500,
            // prefetching runs once the clock reads 1500 or later. A missing key reads as 0L, so
            // the sum is the timeout alone.
            val timeSinceLastPrefetch = prefsProvider.value.getLong(
                "prefetch_timestamp",
                0L
            ) + config.prefetchTimeout
            if (timeSinceLastPrefetch <= System.currentTimeMillis()) {
                withContext(Threading.limitedIoDispatcher.value) {
                    prefetchFiles()
                }
            }
        } finally {
            if (!prefetchJob.isCompleted) {
                prefetchJob.complete()
            }
        }
    }

    /**
     * Fetches the files of the "prefetch" answer, then notes the time for [prefetchIfStale].
     */
    private suspend fun prefetchFiles() {
        coroutineScope { PrefetchJob(this@AdCacheManager).invoke(this) }
        // The timestamp is written only after PrefetchJob's scope returns, so a prefetch that
        // throws leaves the old timestamp and the next call tries again.
        prefsProvider.value.edit().putLong("prefetch_timestamp", System.currentTimeMillis()).apply()
    }

    private suspend fun deleteAdFiles() {
        // listFiles() gives null when the folder can't be listed, and then nothing is deleted.
        adsDir.listFiles()?.forEach { it.deleteDirectory() }
    }

    private suspend fun deletePrefetchFiles() {
        prefetchDir.listFiles()?.forEach { it.deleteDirectory() }
    }

    /**
     * The ad's show started in an earlier run and never reported back: it counts as shown.
     */
    fun finishShow(adId: String, result: AdResultHolder, data: AdData) {
        AdsLogger.ADS.d { "Finishing ad shown in an earlier run: $adId" }
        CacheResponse(data.json).winUrl?.let { eventTracker.trackUrl(URL(it), isBackground = true, tries = 3) }
    }

    /**
     * The ad was never shown: its loss is reported with the reason.
     */
    fun skipShow(adId: String, json: JSONObject, extras: JSONObject?, reason: LossReason) {
        AdsLogger.ADS.d { "Skipping ad not shown: $adId, reason: $reason" }
        CacheResponse(json).lossUrl?.let {
            eventTracker.trackUrl(URL(Uri.parse(it).buildUpon().appendQueryParameter("reason", reason.name).build().toString()), isBackground = true, tries = 3)
        }
    }

    fun removeAd(adId: String) {
        File(adsDir, adId).deleteDirectory()
    }
}
