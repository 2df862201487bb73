/*
 * Defines the event-name strings that LogEvent carries, grouped by bidding, adapter, tracking,
 * render engine, bundle cache and lifecycle. Each value is the exact text placed in the event, so
 * renaming a constant changes nothing that is logged, but editing a value does. Several values do
 * not echo their constant's name, so match logs by value.
 */
package com.solrivia.mobile.logger

/**
 * Canonical event names carried by [LogEvent].
 */
internal object Event {

    // ── Bidding lifecycle ──
    const val BID_REQUESTED = "bid-requested"
    /**
     * The bare "bid" is kept apart from "bid-requested" above and "bid-failed" below.
     */
    const val BID = "bid"
    const val BID_FAILED = "bid-failed"
    const val IMP = "imp"
    const val SDK_STARTED = "sdk-started"
    const val WIN = "win"
    const val LOSS = "loss"
    const val BID_TIMEOUT = "bid-timeout"
    const val BID_TOKEN_FETCHED = "bid-token-fetched"
    const val BID_NETWORK_FAILED = "bid-network-failed"
    /**
     * These two are the outcomes of the floor check: this value is for a bid under the floor, and
     * the next is for a bid above it.
     */
    const val BID_REJECTED_LESS_FLOOR = "bid-rejected-less-floor"
    const val BID_PASSED_MORE_THAN_FLOOR = "bid-passed-more-than-floor"
    const val NO_FILL = "no-fill"

    // ── Adapter ──
    const val IP_RESOLVED = "ip-resolved"
    const val ADAPTER_LOAD = "adapter-load"
    const val ADAPTER_SHOW = "adapter-show"
    const val CREATIVE_LOGGED = "creative-logged"
    const val BAD_CREATIVE = "bad-creative"
    const val SCENE_FAILED = "scene-failed"

    const val FALLBACK_SHOWN = "fallback-shown"
    const val NURL_FAIL = "nurl-fail"
    const val BURL_FAIL = "burl-fail"
    const val LURL_FAIL = "lurl-fail"

    // ── Adapter callback / exception bucket ──
    const val AD_LOAD_STARTED = "ad-load-started"
    const val AD_LOADED = "ad-loaded"
    const val AD_SHOWN = "ad-shown"
    const val AD_CLICKED = "ad-clicked"
    const val AD_CLOSED = "ad-closed"
    const val AD_SHOW_FAILED = "ad-show-failed"
    const val ADAPTER_CALLBACK_FAILED = "adapter-callback-failed"

    // ── Render engine + JS bundle ──
    const val ENGINE_IOS_JS_BUNDLE_NOT_LOADED = "engine-ios-bundle-not-loaded"
    /**
     * The constant says ERROR, but the value ends in "-failed".
     */
    const val ENGINE_IOS_EVALUATE_ERROR = "engine-ios-evaluate-failed"
    const val ENGINE_IOS_EXCEPTION = "engine-ios-exception"

    const val ENGINE_ANDROID_JS_BUNDLE_NOT_LOADED = "engine-android-bundle-not-loaded"
    const val ENGINE_ANDROID_EVALUATE_ERROR = "engine-android-evaluate-failed"
    /**
     * The value is "engine-android-terminated", without the "on" of the constant name.
     */
    const val ENGINE_ANDROID_ON_TERMINATED = "engine-android-terminated"

    /**
     * The value adds "-failed" and shortens the constant's "bridge messages" to "bridge".
     */
    const val ENGINE_BASE_READ_BRIDGE_MESSAGES = "engine-base-read-bridge-failed"
    const val ENGINE_BASE_READ_BRIDGE_MESSAGES_NON_JSON = "engine-base-bridge-non-json"
    const val ENGINE_BASE_GET_INFO = "engine-base-get-info-failed"
    const val ENGINE_BASE_GET_BUNDLE_STATUS = "engine-base-bundle-status-failed"

    // ── Bundle loader + cache ──
    // Bundle source load.
    const val BUNDLE_SOURCE_LOAD = "bundle-source-load-failed"
    // Bundle cache read and write failures.
    const val BUNDLE_CACHE_READ_FAIL = "bundle-cache-read-failed"
    /**
     * This is the write counterpart of the cache read failure above.
     */
    const val BUNDLE_CACHE_WRITE_FAIL = "bundle-cache-write-failed"
    // Device + app info cache read failure.
    const val INFO_CACHE_READ_FAIL = "info-cache-read-failed"

    // ── Lifecycle + ALCS ──
    const val CONTEXT_WARMED = "context-warmed"
    const val ATTRIBUTION_FAILED = "attribution-failed"
    /**
     * This is a general ALCS entry, unlike the failure-specific name before it.
     */
    const val ALCS_LOG = "alcs-log"
}
