package com.braviria.internal

import com.braviria.ads.AdRequest
import kotlinx.coroutines.coroutineScope

/**
 * Waits for [prefetchJob] and then [clearJob] to complete, then runs [createCacheTask] in a new coroutine scope.
 */
internal suspend fun AdCacheManager.awaitJobsAndLoadAd(
    request: AdRequest,
    format: AdFormat,
) = run {
    // Both jobs are joined in this order, so the cache task never starts while either is still
    // running.
    prefetchJob.join()
    clearJob.join()
    coroutineScope {
        createCacheTask(request, format)
    }
}
