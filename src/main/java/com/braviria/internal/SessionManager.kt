/*
 * Keeps the current ad session and its stats. recordActivity stamps the activity time and caches
 * the session as JSON in shared preferences, and expireSessionIfIdle swaps in a new session once
 * that stamp is older than the configured timeout. restoreSession reports a cached session with
 * another id as session_end, then clears the cache. The session swap and the stats update are
 * synchronized on this instance.
 */
package com.braviria.internal

import android.content.SharedPreferences
import androidx.annotation.WorkerThread
import androidx.core.content.edit
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class SessionManager(
    private val config: ConfigResolver,
    internal val eventTracker: EventTracker,
    private val prefProvider: Lazy<SharedPreferences>
) {

    @Volatile
    var lastImpression: ImpressionInfo? = null

    @Volatile
    var currentSession = Session()

    private val lastActivityMillis = AtomicLong()
    internal val sessionActive = AtomicBoolean()

    @WorkerThread
    fun expireSessionIfIdle(): Boolean {
        // A zero stamp means no activity since the last check, so the lock is skipped.
        if (lastActivityMillis.get() > 0) {
            synchronized(this) {
                // getAndSet(0) clears the stamp on every checked pass, expired or not: with a
                // 30000 ms timeout, activity 45000 ms ago starts a new session, while activity
                // 10000 ms ago only clears the stamp until the next recordActivity.
                if (lastActivityMillis.get() > 0 && System.currentTimeMillis() -
                    lastActivityMillis.getAndSet(0) > config.sessionTimeout
                ) {
                    currentSession = Session()
                    AdsLogger.CORE.logInfo { "Started new session: ${currentSession.id}." }
                    return true
                }
            }
        }
        return false
    }

    /**
     * The last revenue MAX reported; it is the last impression the requests tell of.
     */
    @Volatile
    var lastRevenue: RevenueInfo? = null
        set(value) {
            field = value
            if (value != null) {
                // The timestamp is in whole seconds; a missing or non-String param becomes null.
                lastImpression = ImpressionInfo(
                    price = value.revenue,
                    precision = value.params["revenuePrecision"] as? String,
                    networkName = value.params["networkName"] as? String,
                    customSdkNetworkName = value.params["customSdkNetworkName"] as? String,
                    ts = System.currentTimeMillis() / 1000,
                )
            }
        }

    /**
     * Counts one shown ad with its price in the current session.
     */
    @Synchronized
    fun updateSessionStats(revenue: Double) {
        with(currentSession) {
            // Running mean: avgPrice 2.0 over 3 ads plus revenue 6.0 gives (2.0*3+6.0)/4 = 3.0,
            // computed before adsShown becomes 4.
            avgPrice = (avgPrice * adsShown + revenue) / (adsShown + 1)
            adsShown += 1
            if (revenue > maxPrice) maxPrice = revenue
        }
    }

    fun recordActivity() {
        lastActivityMillis.set(System.currentTimeMillis())
        try {
            prefProvider.value.edit {
                putString(
                    "session",
                    currentSession.toJson().toString()
                )
            }
        } catch (e: JSONException) {
            AdsLogger.CORE.logError(e) { "Couldn't cache session." }
        }
    }

    fun restoreSession() {
        val sessionJson = prefProvider.value.getString("session", null) ?: return
        val restored = try {
            Session(JSONObject(sessionJson))
        } catch (e: JSONException) {
            AdsLogger.CORE.logError(e) { "Couldn't restore session from cache." }
            null
        }
        // A cached session with the current id is still live, so it gets no end event.
        if (restored != null && restored.id != currentSession.id) {
            eventTracker.track(
                @Suppress("MAGIC_NUMBER")
                Event(
                    "session_end",
                    mapOf(
                        "idSession" to restored.id,
                        "sessionStart" to restored.start,
                        "sessionAdsShown" to restored.adsShown,
                        "sessionAdsErrors" to restored.adsErrors,
                        "sessionAdsMaxPrice" to restored.maxPrice,
                        "sessionAdsAvgPrice" to restored.avgPrice
                    )
                )
            )
        }
        // Cleared even when parsing failed, so a bad entry is not read again.
        prefProvider.value.edit { putString("session", null) }
    }
}
