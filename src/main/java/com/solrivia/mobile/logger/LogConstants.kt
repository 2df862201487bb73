package com.solrivia.mobile.logger

/**
 * Internal, so code outside this module cannot read or change these values.
 */
internal object LogConstants {
    /** Default per-request timeout, in milliseconds. */
    const val TIMEOUT_MS: Long = 3_000L

    /**
     * Default endpoint used by [FetchLogService]. Requests go through an
     * injected [LogTransport].
     */
    const val LOGS_URL: String = "https://sdklog.adsdk.example/sdklog"
}
