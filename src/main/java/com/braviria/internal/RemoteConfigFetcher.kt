package com.braviria.internal

import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.retry
import io.ktor.client.request.HttpRequestBuilder
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class RemoteConfigFetcher(
    private val configManager: ConfigManager,
) {

    /**
     * Any failure below is logged, not rethrown, so the caller sees no exception from this method
     * other than the cancellation of the caller.
     */
    suspend fun run() {
        try {
            // Publish the locally stored config before asking the server for a fresh one.
            val configPrefs = configManager.source
            val cachedConfig = withContext(Threading.limitedIoDispatcher.value) {
                RemoteConfigLoadTask(configPrefs).run()
            }
            if (cachedConfig != null) {
                configManager.configResolver.remoteConfig = cachedConfig
                configManager.updates.emit(configManager.configResolver)
            }

            val request = ApiRequests.apiRequestFor("config")
            val response = configManager.requester.sendRequest(request, ::configureRequest)
            // A non-2xx response throws before the config is assigned, so the resolver keeps its
            // previous remote config.
            val config = ConfigResponseParser.parse(response).config
            configManager.configResolver.remoteConfig = config

            // The update is emitted only after the apply task has finished with the new config.
            withContext(Threading.limitedIoDispatcher.value) {
                RemoteConfigStoreTask(config, configManager.source).run()
            }
            configManager.updates.emit(configManager.configResolver)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            AdsLogger.CORE.logError(e, message = ::failureMessage)
            // Collectors still get a value when nothing was emitted before the failure.
            if (configManager.updates.replayCache.isEmpty()) {
                configManager.updates.emit(configManager.configResolver)
            }
        }
    }

    private companion object {

        fun configureRequest(builder: HttpRequestBuilder) {
            // Non-2xx responses throw, which lands in the catch block instead of being parsed.
            builder.expectSuccess = true
            builder.retry {
                configureRetry(this)
            }
        }

        fun configureRetry(config: HttpRequestRetryConfig) {
            // Up to 3 retries after the first attempt, so at most 4 requests.
            config.maxRetries = 3
        }

        fun failureMessage() = "Couldn't request remote config"
    }
}
