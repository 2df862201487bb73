package com.solrivia.mobile.js.modules

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deviceContext 扩展。
 */
@Serializable
public data class DeviceContextExt(
    @SerialName("inputlanguage") public val inputLanguage: List<String>? = null,
    @SerialName("diskspace") public val diskSpaceMb: Double? = null,
    @SerialName("totaldisk") public val totalDiskMb: Double? = null,
    @SerialName("ringmute") public val ringMute: Boolean? = null,
    public val charging: Boolean? = null,
    @SerialName("batterylevel") public val batteryLevel: Double? = null,
    @SerialName("batterysaver") public val batterySaver: Boolean? = null,
    @SerialName("darkmode") public val darkMode: Boolean? = null,
    public val airplane: Boolean? = null,
    public val dnd: Boolean? = null,
    @SerialName("devicename") public val deviceName: String? = null,
    @SerialName("time") public val timeSec: Long? = null,
    public val headset: Boolean? = null,
    @SerialName("headsetname") public val headsetName: String? = null,
    @SerialName("screenbright") public val screenBright: Double? = null,
    public val jailbreak: Boolean? = null,
    @SerialName("lastbootup") public val lastBootUpMs: Long? = null,
    @SerialName("totalmem") public val totalMemBytes: Long? = null,
)
