/*
 * Gathers device, network and advertising identifiers into a DeviceData. getDeviceData fetches the
 * advertising ID and then the app set ID, each on the IO dispatcher, and a failure in either
 * leaves only that value null. It then reads the user agent, display metrics, build fields, locale
 * and carrier data on the calling context. The advertising ID is also passed to InitParamsHolder
 * as a side effect. getMccMnc and getConnectionType are private helpers used only while building
 * that result.
 */
package com.solrivia.mobile.ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidDeviceDataService(
    private val context: Context,
    private val sdkPlugin: SdkPlugin
) : DeviceDataService {

    override suspend fun getDeviceData(): DeviceData {
        val manager: TelephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        var adId: String? = null
        var limitTrackingEnabled: Boolean? = null
        // Runs the blocking advertising ID lookup off the caller's thread. Any exception is
        // printed and swallowed, so adId and limitTrackingEnabled stay null while the rest of the
        // data is still returned.
        withContext(Dispatchers.IO) {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
                    .apply {
                        adId = id
                        limitTrackingEnabled = isLimitAdTrackingEnabled
                        // Records the ID in InitParamsHolder as soon as it is read, separately
                        // from the ifa field of the returned DeviceData.
                        InitParamsHolder.setIfa(adId)
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var appSetId: String? = null
        withContext(Dispatchers.IO) {
            try {
                // Tasks.await blocks until the AppSet task finishes, which is why this step also
                // runs on the IO dispatcher.
                appSetId = Tasks.await(AppSet.getClient(context).appSetIdInfo).id
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // If the WebView user agent can't be read, a minimal string is built from the OS release
        // instead.
        val userAgent: String = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ")"
        }

        return DeviceData(
            deviceDensity = context.resources.displayMetrics.density,
            screeWidth = context.resources.displayMetrics.widthPixels,
            screeHeight = context.resources.displayMetrics.heightPixels,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            hardware = Build.HARDWARE,
            os = "android",
            osv = Build.VERSION.RELEASE,
            language = Locale.getDefault().language,
            userAgent = userAgent,
            mccMnc = getMccMnc(manager)?.nullIfEmpty(),
            carrierId = manager.networkOperatorName,
            connectionType = getConnectionType(),
            ifa = adId,
            lmt = limitTrackingEnabled,
            appSetId = appSetId,
            mediationInfo = sdkPlugin.mediationSource
        )
    }

    /**
     * Reports the current configuration's size in dp, unlike the pixel sizes returned by
     * getDeviceData.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        return context.resources.configuration.run {
            Pair(screenWidthDp, screenHeightDp)
        }
    }

    private fun getMccMnc(telephonyManager: TelephonyManager): String? {
        val networkOperator: String = telephonyManager.networkOperator
        // The first three characters are taken as the MCC and the rest as the MNC, so "310260"
        // gives "310-260". A string of three characters or fewer gives null.
        return if (networkOperator.isNotEmpty() && networkOperator.length > 3) {
            val mcc: String = networkOperator.substring(0, 3)
            val mnc: String = networkOperator.substring(3)
            "$mcc-$mnc"
        } else {
            null
        }
    }

    private fun getConnectionType(): Int? {
        val connectivityManager: ConnectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without the ACCESS_NETWORK_STATE permission the network is treated as absent, so the
        // method returns null.
        val activeNetwork: NetworkInfo? = if (
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE ) == PackageManager.PERMISSION_GRANTED
        ) connectivityManager.activeNetworkInfo else null
        // Returns null when there is no active network or it isn't connected.
        return if (activeNetwork != null && activeNetwork.isConnected) {
            // All mobile network types count as cellular, anything else is reported as wifi
            when (activeNetwork.type) {
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_MOBILE_DUN,
                ConnectivityManager.TYPE_MOBILE_HIPRI,
                ConnectivityManager.TYPE_MOBILE_MMS,
                ConnectivityManager.TYPE_MOBILE_SUPL -> CONNECTION_TYPE_CELL_UNKNOWN_G
                else -> CONNECTION_TYPE_WIFI
            }
        } else {
            null
        }
    }

    companion object {
        const val CONNECTION_TYPE_WIFI = 2
        const val CONNECTION_TYPE_CELL_UNKNOWN_G = 3
    }
}
