/*
 * Gathers advertising and device ids from several system and library sources, plus small helpers
 * that describe the network and screen. Each fetch builds an AdIdInfo and stores it in a cache
 * field on its provider before handing it back. Blocking and settings-based sources return their
 * result directly. Callback-based sources hand a suspended coroutine's continuation to a success
 * listener, which resumes it with the id.
 */
package com.braviria.internal

import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.OnSuccessListener
import com.huawei.hmf.tasks.OnSuccessListener as HmsSuccessListener
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import com.huawei.hms.opendevice.OdidResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope

/**
 * One advertising or device id and whether the user limited ad tracking.
 */
internal data class AdIdInfo(val id: String?, val limited: Boolean)

internal enum class IdType { GAID, OAID, ODID, MRGS_DEVICE_ID, ASID, AFID }

/**
 * A source of one kind of id. [id] is the last fetched value.
 */
internal interface AdIdProvider {
    val id: String?
    val isAvailable: Boolean

    /**
     * Null means the source gave no id: the fetch functions below return null when a setting is
     * missing or an exception is caught.
     */
    suspend fun fetchInfo(): AdIdInfo?
}

internal object ClassChecker {
    /**
     * Catches Throwable rather than only ClassNotFoundException, so a linkage error while loading
     * also counts as absent. Class.forName also runs the class's static initializer.
     */
    fun isClassPresent(name: String): Boolean = try {
        Class.forName(name)
        true
    } catch (e: Throwable) {
        false
    }
}

/**
 * Reads the id from the system settings of Amazon Fire devices.
 */
internal fun AfidProvider.fetchAfidInfo(): AdIdInfo? {
    val resolver = context.contentResolver
    // When the setting is missing, the function returns null at once and leaves cachedInfo
    // unchanged.
    val id = Settings.Secure.getString(resolver, "advertising_id") ?: return null
    // Any non-zero value counts as limited; a missing setting defaults to 0, which means not
    // limited.
    val limited = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0
    return AdIdInfo(id, limited).also { cachedInfo = it }
}

/**
 * Reads the id from Huawei's identifier service; blocking, so it runs on an IO thread.
 */
internal fun OaidProvider.fetchOaidInfo(): AdIdInfo? = try {
    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
    AdIdInfo(info.id, info.isLimitAdTrackingEnabled).also { cachedInfo = it }
} catch (e: Exception) {
    AdsLogger.CORE.logError(e) { "Couldn't fetch OAID" }
    null
}

/**
 * Bridges a success-listener API to a coroutine: the suspended fetch passes its continuation here
 * and resumes when the id arrives.
 */
internal class AppSetIdCallback(
    private val provider: AsidProvider,
    private val continuation: Continuation<AdIdInfo?>,
) : OnSuccessListener<AppSetIdInfo> {
    override fun onSuccess(info: AppSetIdInfo) {
        // This source has no limit-tracking flag, so limited is always false here.
        val result = AdIdInfo(info.id, false)
        provider.cachedInfo = result
        // A continuation may be resumed only once; a second resume throws IllegalStateException.
        continuation.resume(result)
    }
}

internal class OdidSuccessListener(
    private val provider: OdidProvider,
    private val continuation: Continuation<AdIdInfo?>,
) : HmsSuccessListener<OdidResult> {
    override fun onSuccess(result: OdidResult) {
        val info = AdIdInfo(result.id, false)
        // Stores into the provider's cachedResult field, not cachedInfo.
        provider.cachedResult = info
        continuation.resume(info)
    }
}

/**
 * Wraps the ODID fetch as a suspend function value that can be handed to a coroutine builder; the
 * scope argument is ignored.
 */
internal class OdidFetcher(private val provider: OdidProvider) : suspend (CoroutineScope) -> AdIdInfo? {
    override suspend fun invoke(scope: CoroutineScope) = provider.fetchOdidInfo()
}

/**
 * The codes run from 0 for no connection to 4 for any other transport.
 */
internal enum class ConnectionType(val code: Int) {
    NO_CONNECTION(0),
    WIFI(1),
    MOBILE(2),
    ETHERNET(3),
    OTHER(4),
}

internal fun ConnectivityManager.networkTypeOf(): ConnectionType {
    // No active network, or no capabilities for it, gives NO_CONNECTION.
    val capabilities = activeNetwork?.let { getNetworkCapabilities(it) } ?: return ConnectionType.NO_CONNECTION
    // The checks run in order, so a network with both Wi-Fi and cellular transports reports WIFI.
    // Transports not checked here, such as Bluetooth, give OTHER.
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
        else -> ConnectionType.OTHER
    }
}

internal enum class ScreenOrientation(val orientation: String) { PORTRAIT("portrait"), LANDSCAPE("landscape") }

/**
 * Only ORIENTATION_LANDSCAPE maps to LANDSCAPE; square and undefined give PORTRAIT, unlike
 * getDisplayMode, which returns AUTO for those.
 */
internal fun Resources.orientationOf() =
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ScreenOrientation.LANDSCAPE
    else ScreenOrientation.PORTRAIT
