/*
 * Downloads a URL into a file through the shared HttpClient on a limited IO dispatcher.
 * downloadFile prepares a GET through fetchWithTimeouts, which sets expectSuccess, a per-request
 * connect and request timeout, and immediate retries on non-success responses or any exception.
 * The response body is then streamed into the file. On failure a partly written file is deleted,
 * and errors surface as DownloadException, while cancellation passes through unchanged.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpRetryDelayContext
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

internal class FileDownloader(private val httpClient: HttpClient) {
    suspend fun downloadFile(url: URL, file: File, maxRetries: Int, requestTimeout: Long) {
        // Becomes true only while the body is being written, so a failure before the response
        // opens leaves an existing file alone.
        var shouldDelete = false
        try {
            withContext(Threading.limitedIoDispatcher.value) {
                fetchWithTimeouts(url, maxRetries, requestTimeout).execute { response ->
                    shouldDelete = true
                    file.outputStream().use { output ->
                        response.bodyAsChannel().copyTo(output)
                    }
                    shouldDelete = false
                }
            }
        } catch (e: Exception) {
            // Remove a partially written file
            if (shouldDelete && file.exists()) {
                file.deleteFile()
            }
            // Cancellation is rethrown as is so coroutine cancellation keeps working; other errors
            // are wrapped together with the URL.
            if (e is CancellationException || e is DownloadException) {
                throw e
            } else {
                throw DownloadException(url.toString(), e)
            }
        }
    }

    suspend fun fetchWithTimeouts(url: URL, maxRetries: Int, requestTimeout: Long) = httpClient.prepareGet(url) {
        configureRequest(requestTimeout, maxRetries)
    }

    private fun HttpRequestBuilder.configureRequest(requestTimeout: Long, maxRetries: Int) {
        expectSuccess = true
        timeout { configureTimeout(requestTimeout) }
        retry { configureRetry(maxRetries) }
    }

    private fun HttpTimeoutConfig.configureTimeout(timeout: Long) {
        connectTimeoutMillis = timeout
        requestTimeoutMillis = timeout
    }

    private fun HttpRequestRetryConfig.configureRetry(maxRetry: Int) {
        maxRetries = maxRetry
        // Any non-2xx status is retried up to maxRetries times; for example, maxRetries 3 allows
        // up to four attempts.
        retryIf { _, response -> !response.status.isSuccess() }
        retryOnExceptionIf { _, cause -> cause is Exception }
        delayMillis { retry ->
            getRetryDelayMillis(retry)
        }
    }

    private fun HttpRetryDelayContext.getRetryDelayMillis(retryAttempt: Int) = 0L
}
