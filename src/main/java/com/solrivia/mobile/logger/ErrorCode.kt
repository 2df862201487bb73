package com.solrivia.mobile.logger

/**
 * Centralised error codes used in [LogEvent.errorCode].
 */
object ErrorCode {
    // ── Initialisation ────────────────────────────────────────────────────────
    const val INIT = 1
    /**
     * Only the number reaches LogEvent.errorCode, so every value here must stay unique.
     */
    const val NOT_INITIALIZED = 2

    // HTTP-style status for a missing bid.
    const val NO_FILL = 402

    // ── Bidding (1xxxx) ───────────────────────────────────────────────────────
    const val BID = 10002
    /**
     * The leading digit names the band, e.g. 10005 is bidding and 30003 is display.
     */
    const val BID_TOKEN = 10004
    const val BID_TIMEOUT = 10005
    const val BID_NETWORK = 10006

    // ── Display / impression (3xxxx) ──────────────────────────────────────────
    const val AD_SHOW = 30002
    const val BAD_CREATIVE = 30003
    const val FALLBACK_SHOWN = 30004

    // ── Tracking (5xxxx) ──────────────────────────────────────────────────────
    const val NURL_FAIL = 50001
    const val BURL_FAIL = 50002
    const val LURL_FAIL = 50003

    // ── JS bundle + engine (6xxxx) ────────────────────────────────────────────
    const val BUNDLE_LOAD = 60001
    const val ENGINE = 60002

    // ── Template / Scene (4xxxx) ──────────────────────────────────────────────
    const val SCENE = 40001
    const val SCENE_PARSING = 40002
    const val SCENE_SWITCH = 40003

    // ── ALCS / attribution (8xxxx) ────────────────────────────────────────────
    const val ATTRIBUTION = 80001

    // ── Lifecycle (7xxxx) ─────────────────────────────────────────────────────
    const val CONTEXT_WARMUP = 70001
}
