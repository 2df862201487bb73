/*
 * Reports whether the advertising ID settings exist and serves a cached AdIdInfo. Availability is
 * probed once, lazily; fetchInfo runs fetchAfidInfo on the limited IO dispatcher only while
 * nothing is cached, and otherwise returns the cache that id and the tracking flag also read.
 */
package com.braviria.internal

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.withContext

internal class AfidProvider(val context: Context) : AdIdProvider {
    private val available: Boolean by lazy { checkAfidAvailable() }

    @Volatile
    var cachedInfo: AdIdInfo? = null

    private fun checkAfidAvailable(): Boolean {
        try {
            val contentResolver = context.contentResolver
            // getString returns null for a missing key and only getInt throws
            // SettingNotFoundException, so limit_ad_tracking alone decides the result.
            Settings.Secure.getString(contentResolver, "advertising_id")
            Settings.Secure.getInt(contentResolver, "limit_ad_tracking")
        } catch (e: Settings.SettingNotFoundException) {
            AdsLogger.CORE.warn { "AFID is not available, cause: $e" }
            return false
        }
        return true
    }

    override val isAvailable: Boolean
        get() = available

    override suspend fun fetchInfo(): AdIdInfo? {
        if (available && cachedInfo == null) {
            return withContext(Threading.limitedIoDispatcher.value) {
                fetchAfidInfo()
            }
        }
        return cachedInfo
    }

    override val id: String?
        get() = cachedInfo?.id

    fun isLimitAdTrackingEnabled(): Boolean {
        // With nothing cached, tracking counts as limited.
        return cachedInfo?.limited ?: true
    }
}
