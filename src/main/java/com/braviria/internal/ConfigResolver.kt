package com.braviria.internal

import com.braviria.BraviriaConfig

internal class ConfigResolver(private val devConfig: BraviriaConfig) {
    var remoteConfig: RemoteConfig? = null

    /**
     * Remote config values take priority over the developer's config; built-in defaults apply last.
     */
    val apiHost: String get() =
        remoteConfig?.apiHost?.value ?: devConfig.apiHost ?: "client-api.sdk-vendor.example"

    val apiUrlPrefix: String get() =
        remoteConfig?.apiUrlPrefix?.value ?: devConfig.apiUrlPrefix ?: "api/"

    // The developer's setting wins here, unlike the other values.
    val isDebugEnabled: Boolean get() = devConfig.debugEnabled
        ?: (remoteConfig?.debugEnabled?.value ?: false)

    /**
     * Only the remote value counts here; the developer config is not consulted.
     */
    val requestTimeout: Long get() = remoteConfig?.eventsTemplateReadyTimeout?.value ?: 5000L

    /**
     * The positive check runs after choosing a value, so a non-positive remote value yields the
     * one-hour default (3600000 ms) rather than the developer's value.
     */
    val prefetchTimeout: Long get() = (remoteConfig?.prefetchTimeout?.value ?: devConfig.prefetchTimeout)
        ?.takeIf { it > 0 } ?: 3600000L

    /**
     * Non-positive or missing values fall back to ten minutes (600000 ms).
     */
    val sessionTimeout: Long get() = (remoteConfig?.sessionTimeout?.value ?: devConfig.sessionTimeout)
        ?.takeIf { it > 0 } ?: 600000L
}

