package com.braviria.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The ads side of the SDK: loads ads into the cache and reports their outcome.
 */
internal class AdsCenter(val cacheManager: AdCacheManager) : CoroutineScope {
    /**
     * With SupervisorJob, a failing launch does not cancel the other jobs or the center.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("AdsCenter") + Threading.defaultDispatcher.value
}

/**
 * At start: finishes or skips the ads a previous run left in the cache.
 */
internal class AdsLoader(private val adsCenter: AdsCenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are logged and not rethrown, so a broken leftover ad does not stop the rest of
        // start-up.
        try {
            UnconsumedAdsLoader(adsCenter.cacheManager).load()
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't process unconsumed ads" }
        }
    }
}

/**
 * At start: fetches the prefetch files again when they are older than the prefetch timeout.
 */
internal class AdsRefresher(private val adsCenter: AdsCenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed prefetch is only logged; the cached files stay as they were.
        try {
            adsCenter.cacheManager.prefetchIfStale()
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't prefetch ad files" }
        }
    }
}
