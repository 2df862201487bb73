/*
 * Builds one on-disk ad cache from a request. It fetches the response on the limited IO dispatcher
 * and creates a directory named after the response. It then copies any prefetch resources into
 * that directory, writes the response JSON, and downloads every prefetch item in parallel. If any
 * step fails, the partial cache is cleaned up before the error is rethrown. On success the
 * populated AdSession is returned.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class CacheCreationTask(
    private val request: AdRequest,
    private val format: AdFormat,
    private val cacheManager: AdCacheManager
) {

    /**
     * Declared as a CoroutineScope extension so the async downloads below run as children of the
     * caller's scope.
     */
    suspend fun CoroutineScope.create(): AdSession {
        val response = withContext(Threading.limitedIoDispatcher.value) {
            request.makeRequest(format, cacheManager)
        }
        val cacheFile = File(cacheManager.adsDir, response.cacheName)

        // This throw sits outside the try block, so an existing directory for this name is left
        // untouched and is never deleted by the cleanup.
        if (cacheFile.exists()) {
            throw FileAlreadyExistsException(cacheFile, reason = "Cache is already exist for: ${response.cacheName}")
        }

        val cache = AdSession(response.cacheName, format) {
            it.apply {
                prefetchItems = response.items
                resources = response.resources
                expiresAt = response.expiresAt
                sizeBytes = response.sizeBytes
                checksum = response.checksum
                version = response.version
                etag = response.etag
                lastModified = response.lastModified
                contentType = response.contentType
                json = response.json
            }
        }

        try {
            // mkdirs is only tried when the directory is missing, and its false result is turned
            // into an exception so the cleanup still runs.
            if (!cacheFile.exists() && !cacheFile.mkdirs()) {
                throw NoSuchFileException(
                    cacheFile,
                    reason = "Couldn't create directory for: ${response.cacheName}."
                )
            }

            val prefetchDirectory = cacheManager.prefetchDir
            if (prefetchDirectory.exists() && !copyDirectory(prefetchDirectory, cacheFile)) {
                throw NoSuchFileException(
                    prefetchDirectory,
                    reason = "Couldn't copy prefetch resources for: ${response.cacheName}"
                )
            }

            File(cacheFile, "data.json").writeText(response.json.toString())

            val config = cacheManager.config.remoteConfig
            // Remote config values are used when present. Otherwise each file gets 4 attempts and
            // a timeout value of 120000.
            val attempts = config?.adCacheFileRequestRetries?.value ?: 4
            val timeout = config?.adCacheFileRequestTimeout?.value ?: 120000L

            // Each item downloads in its own async. awaitAll rethrows the first failure, which
            // reaches the catch below.
            response.items.map { item ->
                async(Threading.limitedIoDispatcher.value) {
                    cacheManager.downloadPrefetchFile(item, cacheFile, attempts, timeout, response.cacheName)
                }
            }.awaitAll()
        } catch (e: Exception) {
            // Remove the partially created cache even when the caller is cancelled
            withContext(NonCancellable) {
                cleanupCache(e, response.cacheName, cache, cacheManager)
            }
            throw e
        }

        return cache
    }
}
