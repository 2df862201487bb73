/*
 * Gathers a snapshot of device state on each getDeviceContext call: audio routing, battery, power
 * saving, display, locales, storage, memory, clocks and a root check, packed into DeviceContextExt
 * plus a string map. Probes that may throw or lack a service give null or a default, so one failed
 * read does not stop the others. Fractions go through clamp01 and round2, and storage is given in
 * megabytes.
 */
package com.solrivia.mobile.js

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.LocaleList
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import com.solrivia.mobile.js.modules.DeviceContext
import com.solrivia.mobile.js.modules.DeviceContextExt
import com.solrivia.mobile.js.modules.DeviceContextServiceBase
import java.io.File
import kotlin.KotlinVersion

class AndroidDeviceContextService(
    private val context: Context
) : DeviceContextServiceBase() {

    override fun getDeviceContext(): DeviceContext {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val airplaneModeOn = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON) == 1
        }.getOrNull()

        val doNotDisturbOn = runCatching {
            // Do-not-disturb is null, meaning unknown, without notification policy access; only
            // INTERRUPTION_FILTER_NONE counts as on, so priority-only mode reads false.
            if (notificationManager?.isNotificationPolicyAccessGranted == true) {
                notificationManager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
            } else null
        }.getOrNull()

        val ringerMode = audioManager?.ringerMode
        // Vibrate counts as silent; with no audio service ringerMode is null, giving false.
        val isSilentRinger = (ringerMode == AudioManager.RINGER_MODE_SILENT) ||
            (ringerMode == AudioManager.RINGER_MODE_VIBRATE)

        val nightModeOn = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

        val batteryLevel01 = runCatching {
            // Capacity is a percent, so 73 becomes 0.73; a missing manager or a thrown error gives
            // null.
            batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.div(PERCENT_NORMALIZER)
        }.getOrNull().let(::clamp01).let(::round2)

        // A null receiver on the sticky battery broadcast only returns its last intent;
        // EXTRA_PLUGGED is 0 when unplugged, so any nonzero source means charging and a missing
        // intent means not charging.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val isCharging = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

        val powerSaveModeOn = powerManager?.isPowerSaveMode

        val screenBrightness01 = runCatching {
            // The raw setting is on a 0..255 scale; a failed read passes null on.
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrNull().let { from0to255ToUnit(it, MAX_BRIGHTNESS) }.let(::clamp01).let(::round2)

        val deviceLocales = LocaleList.getDefault().let { list ->
            (0 until list.size()).map { i -> list[i].toLanguageTag() }
        }

        val (freeStorageMb, totalStorageMb) = context.filesDir.absolutePath.let { path ->
            val stat = StatFs(path)
            // Space of the volume holding the app's files directory: block counts times block
            // size, divided by the Double 1024*1024, so 2,097,152 bytes gives 2.0 MB.
            val blockSize = stat.blockSizeLong
            val available = stat.availableBlocksLong * blockSize
            val total = stat.blockCountLong * blockSize
            available / BYTE_IN_MEGABYTE to total / BYTE_IN_MEGABYTE
        }

        val totalMemBytes = run {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val mi = ActivityManager.MemoryInfo()
            // Without the activity service, totalMem keeps the unfilled MemoryInfo value.
            am?.getMemoryInfo(mi)
            mi.totalMem
        }

        val nowMs = System.currentTimeMillis()
        // Integer division drops leftover milliseconds: 1,500 ms gives 1.
        val epochSeconds = nowMs / MILLIS_IN_SECOND
        val elapsedMs = SystemClock.elapsedRealtime()

        val outputDevices = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: emptyArray()
        // Wired headphones, wired headsets and Bluetooth A2DP outputs count; with no audio service
        // the array is empty, so this is false.
        val headphonesConnected = outputDevices.any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        }

        // Only the first A2DP output's name is used, null when there is none.
        val bluetoothDeviceName = outputDevices
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            ?.productName?.toString()

        val deviceFriendlyName = runCatching {
            Settings.Global.getString(context.contentResolver, DEVICE_NAME)
        }.getOrNull()

        // Rooted if any of the well-known su binaries is present
        val isRooted = runCatching {
            // A file-access error counts as not rooted.
            ROOT_PATHS.any { File(it).exists() }
        }.getOrDefault(false)

        // A failed read falls back to 0, sent as "0" in the map below.
        val minApiLevel = runCatching { context.applicationInfo.minSdkVersion }.getOrNull() ?: 0

        val ext = DeviceContextExt(
            inputLanguage = deviceLocales,
            diskSpaceMb = freeStorageMb,
            totalDiskMb = totalStorageMb,
            ringMute = isSilentRinger,
            charging = isCharging,
            batteryLevel = batteryLevel01,
            batterySaver = powerSaveModeOn,
            darkMode = nightModeOn,
            airplane = airplaneModeOn,
            dnd = doNotDisturbOn,
            deviceName = deviceFriendlyName,
            timeSec = epochSeconds,
            headset = headphonesConnected,
            headsetName = bluetoothDeviceName,
            screenBright = screenBrightness01,
            jailbreak = isRooted,
            lastBootUpMs = elapsedMs,
            totalMemBytes = totalMemBytes,
        )

        val contextInfo = mapOf(
            "min_api_level" to minApiLevel.toString(),
            "kotlin_version" to KotlinVersion.CURRENT.toString()
        )

        return DeviceContext(
            ext = ext,
            appExt = contextInfo
        )
    }

    companion object {
        /**
         * A Double divisor keeps fractional megabytes.
         */
        private const val BYTE_IN_MEGABYTE = 1024.0 * 1024.0
        private const val MILLIS_IN_SECOND = 1_000L
        private const val PERCENT_NORMALIZER = 100.0
        private const val MAX_BRIGHTNESS = 255.0
        private const val DEVICE_NAME = "device_name"

        private val ROOT_PATHS = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su"
        )
    }

}
