/*
 * Supplies the advertising ID and the limit-tracking flag from Play services, fetching them once
 * and keeping the result. Availability is checked once, on first use, and both fetchInfo and
 * isAvailable read that answer.
 */
package com.braviria.internal

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.withContext

internal class GaidProvider(
    private val context: Context
) : AdIdProvider {

    @Volatile
    private var cachedInfo: AdIdInfo? = null

    private val gmsAvailable = lazy { checkAvailability() }

    override val id: String?
        get() = cachedInfo?.id

    fun isLimitAdTrackingEnabled(): Boolean {
        // With no fetched info yet, tracking counts as limited.
        return cachedInfo?.limited ?: true
    }

    override val isAvailable get() = gmsAvailable.value

    @Suppress("TooGenericExceptionCaught")
    private fun checkAvailability(): Boolean {
        return try {
            // && short-circuits, so Play services is only asked when the class is present;
            // catching Throwable also turns linkage errors into false.
            ClassChecker.isClassPresent("com.google.android.gms.ads.identifier.AdvertisingIdClient") &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            AdsLogger.CORE.logWarning { unavailableMessage(e) }
            false
        }
    }

    override suspend fun fetchInfo() = if (!gmsAvailable.value || cachedInfo != null) {
        cachedInfo
    } else {
        // Reached only when available and nothing is cached; errors from the blocking call go to
        // the caller and leave the cache empty.
        withContext(Threading.limitedIoDispatcher.value) {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            AdIdInfo(info.id, info.isLimitAdTrackingEnabled).also { cachedInfo = it }
        }
    }

    companion object {

        private fun unavailableMessage(e: Throwable): String {
            return "GAID is not available: cause: $e"
        }
    }
}
