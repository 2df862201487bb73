package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import java.util.Locale
import java.util.UUID

/**
 * The host app's own values, sent with each request.
 */
internal class AppInfo(val context: Context, val preferences: Lazy<SharedPreferences>) {
    val bundle: String get() = context.packageName

    /**
     * The empty string stands for an unknown installer or a failed lookup. API 30 and up use
     * getInstallSourceInfo, and older versions use the deprecated call.
     */
    val installerName: String by lazy {
        try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName)
            } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Null when the lookup throws. Then version reads as "" and build as 0.
     */
    private val packageInfo by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
    }

    val version: String get() = packageInfo?.versionName ?: ""

    val build: Long get() = packageInfo?.longVersionCode ?: 0L

    /**
     * Read on every access, so a locale change made while the app runs is picked up.
     */
    val lang: String get() = Locale.getDefault().language

    /**
     * Made once per install and kept in the preferences.
     */
    val instanceId: String by lazy {
        // The first read makes a UUID and stores it with apply(), which writes in the background.
        // Later reads, including those in later runs, return the stored value until the app's data
        // is cleared.
        val prefs = preferences.value
        prefs.getString("idAppInstance", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("idAppInstance", it).apply()
        }
    }

    /**
     * Checks the hardware-acceleration flag in the manifest of the given context's app. It does
     * not check any particular view.
     */
    fun isHardwareAccelerated(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_HARDWARE_ACCELERATED != 0
}

/**
 * The consent values that consent tools keep in the app's default preferences.
 */
internal class ConsentManager(private val prefs: Lazy<SharedPreferences>) {
    val preferences: SharedPreferences get() = prefs.value

    /**
     * Null when the key is absent. A stored 1 means true, and any other int means false.
     */
    val isGdprApplies: Boolean?
        get() = if (preferences.contains("IABTCF_gdprApplies")) preferences.getInt("IABTCF_gdprApplies", 0) == 1 else null
}

/**
 * Open Measurement: the measurement SDK is not part of this build, so it never activates.
 */
internal class OmidManager {
    fun activate(context: Context): Boolean = false
}
