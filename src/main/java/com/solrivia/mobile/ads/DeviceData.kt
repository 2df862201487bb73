package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/**
 * Device facts handed to the JS bundle by deviceDataService.getDeviceData.
 */
@Serializable
data class DeviceData(
    val deviceDensity: Float? = null,
    val screeWidth: Int? = null,
    val screeHeight: Int? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val hardware: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val language: String? = null,
    val userAgent: String? = null,
    val mccMnc: String? = null,
    val carrierId: String? = null,
    val connectionType: Int? = null,
    val ifa: String? = null,
    val lmt: Boolean? = null,
    val appSetId: String? = null,
    val mediationInfo: String? = null,
)
