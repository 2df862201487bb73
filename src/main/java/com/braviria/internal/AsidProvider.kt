/*
 * Decides once, lazily, whether the AppSet ID can be used, and serves a cached AdIdInfo. fetchInfo
 * calls fetchAppSetIdInfo on the limited IO dispatcher only while the ID is available and nothing
 * is cached; otherwise it returns the cache, which id also reads.
 */
package com.braviria.internal

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.withContext

internal class AsidProvider(val context: Context) : AdIdProvider {
    private val available: Boolean by lazy { checkAsidAvailable() }

    @Volatile
    var cachedInfo: AdIdInfo? = null

    private fun checkAsidAvailable(): Boolean {
        return try {
            // The && short-circuits, so Play services are queried only when the AppSet class is
            // present; any throwable here means unavailable.
            ClassChecker.isClassPresent("com.google.android.gms.appset.AppSet") &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            AdsLogger.CORE.warn { "ASID is not available, cause: $e" }
            false
        }
    }

    override val isAvailable: Boolean
        get() = available

    override suspend fun fetchInfo(): AdIdInfo? {
        if (available && cachedInfo == null) {
            return withContext(Threading.limitedIoDispatcher.value) {
                fetchAppSetIdInfo()
            }
        }
        return cachedInfo
    }

    override val id: String?
        get() = cachedInfo?.id

    fun isLimitAdTrackingEnabled(): Boolean {
        // No cached info counts as limited.
        return cachedInfo?.limited ?: true
    }
}
