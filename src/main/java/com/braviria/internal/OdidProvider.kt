/*
 * Supplies the ODID advertising id. Availability is worked out once, lazily, from class presence
 * plus an HMS availability result of 0. fetchInfo runs OdidFetcher on the limited IO dispatcher
 * only while the id is available and nothing is cached; otherwise it returns cachedResult, which
 * id and isTrackingEnabled also read.
 */
package com.braviria.internal

import android.content.Context
import com.huawei.hms.api.HuaweiApiAvailability
import kotlinx.coroutines.withContext

internal class OdidProvider(val context: Context) : AdIdProvider {

    private val availability = lazy { checkAvailability() }
    @Volatile
    var cachedResult: AdIdInfo? = null

    override val id: String?
        get() = cachedResult?.id
    override val isAvailable
        get() = availability.value
    val isTrackingEnabled: Boolean
        get() = cachedResult?.limited?.not() ?: true

    override suspend fun fetchInfo(): AdIdInfo? {
        return if (isAvailable && cachedResult == null) {
            withContext(Threading.limitedIoDispatcher.value, OdidFetcher(this))
        } else {
            cachedResult
        }
    }

    private fun checkAvailability() = try {
        ClassChecker.isClassPresent("com.huawei.hms.opendevice.OpenDevice") && HuaweiApiAvailability
            .getInstance().isHuaweiMobileServicesAvailable(context) == 0
    } catch (t: Throwable) {
        AdsLogger.CORE.logInfo { "ODID is not available, cause: $t" }
        false
    }
}
