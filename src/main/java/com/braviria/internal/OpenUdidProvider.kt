/*
 * Reads an advertising id and tracking flag from a private SharedPreferences cache, but only when
 * a class checked by name is present on the classpath. fetchInfo polls that cache until no fetch
 * is marked in progress and stores the result in a volatile field, which id and isLimitAdTracking
 * then read.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Provides access to OpenUDID information using MRG Service.
 *
 * MRG Service is an optional dependency.
 */
internal class OpenUdidProvider(private val context: Context) : AdIdProvider {

    private val sharedPreferences by lazy { getOpenUdidPrefs() }
    private val isMrgServiceLazy = lazy { isMrgServiceAvailable() }

    @Volatile
    private var cachedUdid: AdIdInfo? = null

    override val id: String?
        get() = cachedUdid?.id

    /**
     * Defaults to true, meaning limited, until an id has been cached.
     */
    val isLimitAdTracking: Boolean
        get() = cachedUdid?.limited ?: true

    override suspend fun fetchInfo(): AdIdInfo? {
        // MRG Service is not available, return info, perhaps, provided previously
        if (!isMrgServiceLazy.value) return cachedUdid

        // Polling runs on the limited IO dispatcher and checks every 5 ms; it has no timeout, so
        // it waits as long as the fetching flag stays true.
        return withContext(Threading.limitedIoDispatcher.value) {
            while (true) {
                if (!sharedPreferences.getBoolean("is_fetching", false)) {
                    // Cache is up-to-date
                    val openUdid = sharedPreferences.getString("udid", null) ?: break
                    val limitTracking = !sharedPreferences.getBoolean("is_tracking_enabled", true)
                    cachedUdid = AdIdInfo(openUdid, limitTracking)
                    break
                }
                delay(5L)
            }

            cachedUdid
        }
    }

    override val isAvailable: Boolean
        get() = isMrgServiceLazy.value

    private companion object {

        fun OpenUdidProvider.getOpenUdidPrefs(): SharedPreferences =
            context.getSharedPreferences("open_udid_cache", Context.MODE_PRIVATE)

        fun isMrgServiceAvailable() = ClassChecker.isClassPresent("games.my.mrgs.MRGService")
    }
}
