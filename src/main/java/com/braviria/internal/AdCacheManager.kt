package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Manages ad caching and prefetching. This class encapsulates file storage
 * for ad-related data.
 */
internal class AdCacheManager(
    private val context: Context,
    private val prefsProvider: Lazy<SharedPreferences>,
    private val config: ConfigResolver,
    private val eventTracker: EventTracker,
    private val fileLoader: FileDownloader,
    val restClient: RestClient,
    private val sendingQueue: MessageSender
) {
    /**
     * Recomputed on every access, creating the folder under the app-private "braviria" directory
     * if missing.
     */
    private val adsDir: File
        get() = context.getDir("braviria", Context.MODE_PRIVATE)
            .resolve("ads").also { file ->
                if (!file.exists()) {
                    file.mkdirs()
                }
            }

    private val prefetchDir: File
        get() = context.getDir("braviria", Context.MODE_PRIVATE)
            .resolve("prefetch").also { file ->
                if (!file.exists()) {
                    file.mkdirs()
                }
            }

    /**
     * Volatile so a replaced job is seen by other threads.
     */
    @Volatile
    var prefetchJob: CompletableJob = Job()

    @Volatile
    var clearJob: CompletableJob = Job()

    /**
     * If deletion throws, prefetchJob is completed before the exception propagates.
     */
    suspend fun clearAds() {
        try {
            withContext(Dispatchers2.limitedIoDispatcher.value) {
                deleteAdFiles()
            }
        } catch (e: Exception) {
            prefetchJob.complete()
            throw e
        }
    }

    /**
     * clearJob is completed whether deletion succeeds or throws, so waiters are always released.
     */
    suspend fun clearPrefetch() {
        try {
            withContext(Dispatchers2.limitedIoDispatcher.value) {
                deletePrefetchFiles()
            }
        } finally {
            clearJob.complete()
        }
    }

    suspend fun prefetchIfStale() {
        try {
            // The stored time plus prefetchTimeout is the earliest moment for the next prefetch,
            // e.g. 1000 + 500 means prefetching once the clock reaches 1500; a missing timestamp
            // reads as 0.
            val timeSinceLastPrefetch = prefsProvider.value.getLong(
                "prefetch_timestamp",
                0L
            ) + config.prefetchTimeout
            if (timeSinceLastPrefetch <= System.currentTimeMillis()) {
                withContext(Dispatchers2.limitedIoDispatcher.value) {
                    prefetchFiles()
                }
            }
        } finally {
            // prefetchJob is completed whether prefetching ran, was skipped or failed.
            if (!prefetchJob.isCompleted) {
                prefetchJob.complete()
            }
        }
    }

    private suspend fun prefetchFiles() {
        TODO()
    }

    private suspend fun deleteAdFiles() {
        TODO()
    }

    private suspend fun deletePrefetchFiles() {
        TODO()
    }
}
