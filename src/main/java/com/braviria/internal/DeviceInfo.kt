/*
 * Collects facts about the device, OS, locale, screen, telephony, network, audio and memory from
 * the Context, Build and system services, for the caller to read as properties. Facts not expected
 * to change are lazy properties, computed once on first read and then reused. Changing state
 * (connection, cell generation, UI mode, volume, WebView, user agent) is read through getters. The
 * user agent and WebView availability are kept in volatile fields once found. Reads that go
 * through telephony, WebView, reflection, the file system or audio catch failures, log them and
 * return a default such as "", false, "unknown_type" or 100.
 */
package com.braviria.internal

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.CookieManager
import android.webkit.WebSettings

import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat

import com.braviria.BraviriaParams

import java.io.File
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

internal class DeviceInfo(
    val context: Context,
    val params: BraviriaParams,
    val idProviders: ProviderRegistry,
    val googleStore: GoogleStore,
) {
    /**
     * Each lazy value here uses Kotlin's default synchronized lazy, so concurrent first reads
     * compute it once. A later change, such as rotation altering screen width or a new default
     * locale, is not seen.
     */
    val osVersion by lazy { osVersion() }

    val language: String by lazy { language() }

    val timeZoneOffset: String by lazy { timeZoneOffset() }

    val deviceModel: String by lazy { deviceModel() }

    val manufacturer: String by lazy { manufacturer() }

    val deviceCodeName: String by lazy { deviceCodeName() }

    val screenHeight: String by lazy { screenHeight() }

    val screenWidth: String by lazy { screenWidth() }

    val screenDensity by lazy { screenDensity() }

    val hasTouchscreen by lazy { hasTouchscreen() }

    val networkOperatorName by lazy { networkOperatorName() }

    val networkOperatorPlmn by lazy { networkOperatorPlmn() }

    val isRooted by lazy { checkRooted() }

    val totalMemory by lazy { totalMemory() }

    /**
     * networkType goes on only when connectionType equals MOBILE_CONNECTION (2). UNKNOWN_TYPE is
     * the string returned in every other case.
     */
    private data object NetworkType {

        const val MOBILE_CONNECTION = 2

        const val UNKNOWN_TYPE = "unknown_type"
    }

    /**
     * Volatile so a value written inside the lock in userAgent is seen by threads that read it
     * without the lock. Only a successful lookup is stored, so after a failure the next read tries
     * again.
     */
    @Volatile
    private var cachedUserAgent: String? = null

    /**
     * null means not yet checked. Unlike the user agent, a false result is stored too, so a failed
     * probe is not repeated.
     */
    @Volatile
    private var cachedWebViewAvailable: Boolean? = null

    /**
     * True if any network known to ConnectivityManager reports itself connected. Unlike most reads
     * here, this call catches nothing.
     */
    fun isNetworkConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.allNetworks.any { manager.getNetworkInfo(it)?.isConnected == true }
    }

    val isWebViewAvailable: Boolean get() {
        // A stored result of either value returns at once.
        cachedWebViewAvailable?.let { return it }
        val packageName = WebViewCompat.getCurrentWebViewPackage(context)?.packageName
        if (!packageName.isNullOrEmpty()) {
            cachedWebViewAvailable = true
            return true
        }
        // No WebView package was reported, so CookieManager.getInstance() serves as a probe. Any
        // exception from it marks WebView as unavailable.
        return try {
            CookieManager.getInstance()
            cachedWebViewAvailable = true
            true
        } catch (e: Exception) {
            AdsLogger.CORE.error(e) {
                "isWebViewAvailable failed"
            }
            cachedWebViewAvailable = false
            false
        }
    }

    /**
     * Pixel counts as decimal strings, e.g. 2400 becomes "2400", taken from displayMetrics at
     * first read.
     */
    private fun screenHeight(): String {
        return context.resources.displayMetrics.heightPixels.toString()
    }

    private fun screenWidth(): String {
        return context.resources.displayMetrics.widthPixels.toString()
    }

    private fun screenDensity(): Float {
        return context.resources.displayMetrics.density
    }

    private fun hasTouchscreen(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    private fun manufacturer() = Build.MANUFACTURER

    /**
     * Prefixed with the manufacturer, e.g. MANUFACTURER "acme" and MODEL "A1" give "acme A1".
     */
    private fun deviceModel() = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Empty when the TelephonyManager service is absent or the call throws.
     */
    private fun networkOperatorName(): String {
        return try {
            ContextCompat.getSystemService(context, TelephonyManager::class.java)
                ?.networkOperatorName
                ?: ""
        } catch (e: Exception) {
            AdsLogger.CORE.error(e) {
                "Couldn't get operator name"
            }
            ""
        }
    }

    /**
     * networkOperator holds the MCC digits followed by the MNC digits, e.g. "310260" gives
     * "310_260". An empty value is filtered out before substring. A value shorter than three
     * characters makes substring throw, which is caught and also yields "".
     */
    private fun networkOperatorPlmn(): String {
        return try {
            ContextCompat.getSystemService(context, TelephonyManager::class.java)
                ?.networkOperator
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    val mcc = it.substring(0, 3)
                    val mnc = it.substring(3)
                    "${mcc}_$mnc"
                }
                ?: ""
        } catch (e: Exception) {
            AdsLogger.CORE.error(e) {
                "Couldn't get operator plmn"
            }
            ""
        }
    }

    /**
     * Recomputed on each read. For a mobile connection it maps the active network's subtype to a
     * generation, e.g. NETWORK_TYPE_LTE gives "4G". A null subtype (no active network) or an
     * unlisted one falls to UNKNOWN_TYPE.
     */
    val networkType: String get() {
        // Checked first, so the subtype lookup below runs only for a mobile connection.
        if (connectionType != NetworkType.MOBILE_CONNECTION) {
            return NetworkType.UNKNOWN_TYPE
        }

        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkSubType = manager.activeNetworkInfo?.subtype

            when (networkSubType) {
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_GSM,
                -> "2G"

                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                -> "3G"

                TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_IWLAN,
                19, // LTE carrier aggregation, no public constant
                -> "4G"

                TelephonyManager.NETWORK_TYPE_NR,
                -> "5G"

                else -> NetworkType.UNKNOWN_TYPE
            }
        } catch (e: Exception) {
            AdsLogger.CORE.warn {
                "Can't get cell connection type: ${e.message}"
            }
            NetworkType.UNKNOWN_TYPE
        }
    }

    /**
     * Recomputed on each read. It gives NO_CONNECTION's code when ConnectivityManager is absent.
     * Otherwise it gives the code of whatever networkTypeOf picks for the manager.
     */
    val connectionType: Int get() {
        val manager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            ?: return ConnectionType.NO_CONNECTION.code
        return manager.networkTypeOf().code
    }

    // Compute user agent directly with WebSettings
    val userAgent: String get() {
        // Double-checked locking: it first reads the volatile field without the lock, then takes
        // the lock on this and checks again, so only one thread calls getDefaultUserAgent. It
        // catches Throwable, so errors as well as exceptions end as null, which orEmpty turns into
        // "".
        return cachedUserAgent ?: synchronized(this) {
            cachedUserAgent ?: run {
                try {
                    WebSettings.getDefaultUserAgent(context).also {
                        cachedUserAgent = it
                    }
                } catch (e: Throwable) {
                    AdsLogger.CORE.error(e) {
                        "Couldn't get user agent"
                    }
                    null
                }
            }
        }.orEmpty()
    }

    private fun osVersion() = Build.VERSION.RELEASE

    private fun language(): String = Locale.getDefault().language

    /**
     * Uses the offset in effect at first read, DST included, formatted as sign, HH, MM. For
     * example, 330 minutes gives "+0530". For -210 minutes, -210/60 truncates to -3 and -210%60 is
     * -30; after abs this gives "-0330".
     */
    private fun timeZoneOffset(): String {
        val tz = TimeZone.getDefault()
        val now = Date()
        val offsetMillis = tz.getOffset(now.time)
        val offsetMinutes = offsetMillis / 1000 / 60
        val hours = abs((offsetMinutes / 60).toDouble()).toInt()
        val minutes = abs(offsetMinutes % 60)
        val sign = if (offsetMinutes >= 0) "+" else "-"
        return String.format(Locale.ENGLISH, "%s%02d%02d", sign, hours, minutes)
    }

    /**
     * True if Superuser.apk exists, or if an su file exists in a PATH directory or in the fixed
     * directory list. When PATH is unset or empty, the result is false. Any exception is logged
     * and also gives false.
     */
    private fun checkRooted(): Boolean {
        return try {
            if (File("/system/app/Superuser.apk").exists()) {
                true
            } else {
                System.getenv("PATH")
                    ?.ifEmpty { null }
                    ?.let {
                        // Splits PATH on ":" and drops trailing empty entries, e.g.
                        // "/sbin:/system/bin:" becomes ["/sbin", "/system/bin"].
                        hasSuBinary(it.split(":".toRegex()).dropLastWhile { str -> str.isEmpty() }.toTypedArray()) ||
                            hasSuBinary(arrayOf("/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"))
                    }
                    ?: false
            }
        } catch (e: Exception) {
            AdsLogger.CORE.error {
                "Couldn't check whether device is rooted"
            }
            false
        }
    }

    /**
     * Adds a missing trailing slash, so "/system/bin" and "/system/bin/" both probe
     * "/system/bin/su". An empty entry probes "/su".
     */
    private fun hasSuBinary(pathList: Array<String>): Boolean {
        return pathList.any {
            val path = if (it.endsWith("/")) it else "${it}/"
            val file = File(path + "su")
            file.exists()
        }
    }

    /**
     * Reads ro.build.product through the hidden SystemProperties.get, called by reflection as a
     * static method. If that value is empty, "unknown" or the call fails, it falls back to
     * Build.DEVICE, with "unknown" there becoming "".
     */
    private fun deviceCodeName(): String {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val buildProduct = clazz.getMethod("get", String::class.java).invoke(null, "ro.build.product") as String
            if (buildProduct.isNotEmpty() && buildProduct != "unknown") {
                return buildProduct
            }
        } catch (e: Throwable) {
            AdsLogger.CORE.error {
                "Couldn't get deviceCodeName by ro.build.product, cause: $e"
            }
        }

        return Build.DEVICE?.takeIf { it != "unknown" } ?: ""
    }

    /**
     * Recomputed on each read. It keeps only the type bits of uiMode and maps them to fixed codes,
     * with VR_HEADSET giving 7 and WATCH giving 6. Undefined and unlisted types give 0.
     */
    val uiMode: Int get() {
        val uiModeType = context.resources.configuration.uiMode
        return when (uiModeType and Configuration.UI_MODE_TYPE_MASK) {
            Configuration.UI_MODE_TYPE_NORMAL -> 1
            Configuration.UI_MODE_TYPE_DESK -> 2
            Configuration.UI_MODE_TYPE_CAR -> 3
            Configuration.UI_MODE_TYPE_TELEVISION -> 4
            Configuration.UI_MODE_TYPE_APPLIANCE -> 5
            Configuration.UI_MODE_TYPE_VR_HEADSET -> 7
            Configuration.UI_MODE_TYPE_WATCH -> 6
            Configuration.UI_MODE_TYPE_UNDEFINED -> 0
            else -> 0
        }
    }

    /**
     * Music-stream volume as a truncated percent, e.g. 7 of 15 is 46.66, which gives 46. A missing
     * AudioManager makes !! throw, which is caught, so the result stays 100.
     */
    val volumePercent: Int get() {
        var percent = 100
        try {
            val audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)!!
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            percent = ((currentVolume / maxVolume) * 100).toInt()
        } catch (e: Exception) {
            AdsLogger.CORE.error(e) {
                "Couldn't get system volume"
            }
        }
        return percent
    }

    /**
     * Total RAM in bytes as reported by ActivityManager, or 0 when that service is absent.
     */
    private fun totalMemory(): Long {
        val manager = ContextCompat.getSystemService(context, ActivityManager::class.java) ?: return 0
        val memInfo = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memInfo)
        return memInfo.totalMem
    }
}
