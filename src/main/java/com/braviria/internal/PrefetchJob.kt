/*
 * Requests the prefetch list, then starts one PrefetchTask per item on the limited IO dispatcher
 * and waits for all of them.
 */
package com.braviria.internal

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class PrefetchJob(private val cacheManager: AdCacheManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = cacheManager.requester
            .sendRequest(ApiRequests.apiRequestFor("prefetch"))
            .parseResponse()

        // Both fall back when remote config or the field is missing: 2 retries and 60,000 ms.
        val retries = cacheManager.config.remoteConfig?.prefetchFileRequestRetries?.value
            ?: 2
        val timeout = cacheManager.config.remoteConfig?.prefetchFileRequestTimeout?.value
            ?: TimeUnit.MINUTES.toMillis(1)

        // All async tasks start before the first await; awaiting in list order means a failed
        // task's exception surfaces at its own await.
        response.items.map { item ->
            scope.async(
                Threading.limitedIoDispatcher.value,
                block = PrefetchTask(item, cacheManager, retries, timeout)
            )
        }.forEach { job ->
            job.await()
        }
    }
}
