/*
 * Describes a single log record as a serializable value: a required source, event name and
 * timestamp, plus optional app, device, ad-request, network and error fields that stay null unless
 * set.
 */
package com.solrivia.mobile.logger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with SerialName are read and written in snake_case. Every field after timestamp defaults to
 * null, so decoding accepts input without those keys, but source, event_name and timestamp must be
 * present.
 */
@Serializable
data class LogEvent(
    val source: LogSource,
    @SerialName("event_name") val eventName: String,
    val timestamp: Long,
    @SerialName("app_key") val appKey: String? = null,
    val bundle: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val ifa: String? = null,
    @SerialName("unique_id") val uniqueId: String? = null,
    @SerialName("displaymanagerver") val displayManagerVer: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("bid_id") val bidId: String? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("opportunity_id") val opportunityId: String? = null,
    val placement: String? = null,
    val duration: Long? = null,
    val url: String? = null,
    val ipv4: String? = null,
    val ipv6: String? = null,
    @SerialName("error_code") val errorCode: Int? = null,
    val error: String? = null,
    val message: String? = null,
)
