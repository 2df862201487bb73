/*
 * Builds the SDK's HTTP client on the Android engine. It installs the API request plugin, request
 * retries, and 30-second connect, request and socket timeouts. It also wraps a fixed ads directory
 * into an AdCacheSource.
 */
package com.braviria.internal

import android.content.res.AssetManager
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import java.io.File

internal object AdsFactory {
    /**
     * The directory is passed as a lambda that returns the same File on every call.
     */
    internal fun createAdCacheSource(
        defaultAdsDir: File,
        eventTracker: EventTracker,
        assetManager: AssetManager,
        fileLoader: FileDownloader
    ) = AdCacheSource({ defaultAdsDir }, eventTracker, assetManager, fileLoader)

    internal fun configureHttpClient(
        httpClient: HttpClientConfig<*>
    ) {
        httpClient.apply {
            install(ApiRequestPlugin)

            // Installed with default settings here, so requests such as FileDownloader's can set
            // their own retry count and delay.
            install(HttpRequestRetry)
            install(HttpTimeout) {
                configureTimeouts()
            }
        }
    }

    internal fun createHttpClient() = HttpClient(Android) {
        configureHttpClient(this)
    }

    private fun HttpTimeoutConfig.configureTimeouts() {
        connectTimeoutMillis = 30000
        requestTimeoutMillis = 30000
        socketTimeoutMillis = 30000
    }
}
