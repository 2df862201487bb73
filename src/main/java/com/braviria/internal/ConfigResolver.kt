package com.braviria.internal

import com.braviria.BraviriaConfig

class ConfigResolver(private val devConfig: BraviriaConfig) {
    var remoteConfig: ConfigData? = null

    /**
     * Remote config values take priority over the developer's config; built-in defaults apply last.
     */
    fun getApiHost(): String =
        remoteConfig?.apiHost?.value ?: devConfig.apiHost ?: "client-api.sdk-vendor.example"

    fun getApiUrlPrefix(): String =
        remoteConfig?.apiUrlPrefix?.value ?: devConfig.apiUrlPrefix ?: "api/"

    // The developer's setting wins here, unlike the other values.
    fun isDebugEnabled(): Boolean = devConfig.debugEnabled
        ?: (remoteConfig?.debugEnabled?.value ?: false)

    /**
     * Only the remote value counts here; the developer config is not consulted.
     */
    fun getRequestTimeout(): Long = remoteConfig?.eventsTemplateReadyTimeout?.value ?: 5000L

    /**
     * The positive check runs after choosing a value, so a non-positive remote value yields the
     * one-hour default (3600000 ms) rather than the developer's value.
     */
    fun getPrefetchTimeout(): Long = (remoteConfig?.prefetchTimeout?.value ?: devConfig.prefetchTimeout)
        ?.takeIf { it > 0 } ?: 3600000L

    /**
     * Non-positive or missing values fall back to ten minutes (600000 ms).
     */
    fun getSessionTimeout(): Long = (remoteConfig?.sessionTimeout?.value ?: devConfig.sessionTimeout)
        ?.takeIf { it > 0 } ?: 600000L
}
