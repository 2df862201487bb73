/*
 * Decides once, lazily, whether the Huawei advertising ID can be used, and serves a cached
 * AdIdInfo. fetchInfo runs fetchOaidInfo on the limited IO dispatcher only while the ID is
 * available and uncached; otherwise it returns the cache, which id and isLimitAdTrackingEnabled
 * also read.
 */
package com.braviria.internal

import android.content.Context
import com.huawei.hms.api.HuaweiApiAvailability
import kotlinx.coroutines.withContext

internal class OaidProvider(val context: Context) : AdIdProvider {
    private val available: Boolean by lazy { checkOaidAvailable() }

    @Volatile
    var cachedInfo: AdIdInfo? = null

    private fun checkOaidAvailable(): Boolean {
        return try {
            // The HMS check runs only if the identifier class is present, and only a result of 0
            // counts as available.
            ClassChecker.isClassPresent("com.huawei.hms.ads.identifier.AdvertisingIdClient") &&
                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0
        } catch (e: Throwable) {
            AdsLogger.CORE.warn { "OAID is not available, cause: $e" }
            false
        }
    }

    override val isAvailable: Boolean
        get() = available

    override suspend fun fetchInfo(): AdIdInfo? {
        if (available && cachedInfo == null) {
            return withContext(Threading.limitedIoDispatcher.value) {
                fetchOaidInfo()
            }
        }
        return cachedInfo
    }

    override val id: String?
        get() = cachedInfo?.id

    fun isLimitAdTrackingEnabled(): Boolean {
        return cachedInfo?.limited ?: true
    }
}
