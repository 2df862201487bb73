package com.solrivia.mobile.logger

/**
 * Optional per-event dimensions.
 *
 * Every field is a nullable String which maps 1:1 to the matching
 * [LogEvent] column. Pass only the fields you need; the rest stay null.
 */
data class LogContext(
    val bundle: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val appKey: String? = null,
    val displayManagerVer: String? = null,
    val appVersion: String? = null,
    val ifa: String? = null,
    val uniqueId: String? = null,
)
