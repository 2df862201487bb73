/*
 * Sends an ApiRequest over HTTP by preparing it, tagging it with a request id, building a Ktor
 * request, executing it and turning the response into a SendResult. Any failure on that path is
 * logged, converted to an API exception, reported to the error listener and then rethrown.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement

/**
 * Sends message requests with [HttpClient].
 * Collaborates with [RequestFactory], [HttpRequestFactory] and [ResponseFactory].
 */
internal class MessageRequester(
    private val httpClient: HttpClient,
    private val enricher: RequestFactory,
    private val requestFactory: HttpRequestFactory,
    private val responseFactory: ResponseFactory,
    private val onErrorDetectListener: ErrorDetectListener,
) {

    suspend fun sendRequest(request: ApiRequest) =
        sendRequest(request) {}

    suspend fun sendRequest(
        request: ApiRequest,
        configure: HttpRequestBuilder.() -> Unit,
    ): SendResult? {
        // Declared outside the try so the catch can report the enriched request when enrichment
        // got that far, and the original request otherwise.
        var enrichedRequest: ApiRequest? = null
        return try {
            enrichedRequest = RequestFactory.withRequestId(enricher.prepareRequest(request))
            val httpRequest = requestFactory.buildRequest(enrichedRequest).apply(configure)
            val httpResponse = HttpStatement(httpRequest, httpClient).execute()
            // The original request, not the enriched one, is passed to the response handler.
            responseFactory.handleResponse(request, httpResponse)
        } catch (e: Exception) {
            AdsLogger.NETWORK.w(e) { "Couldn't make message request" }
            val userFormattedException = ResponseFactory.toApiException(e)
            onErrorDetectListener.invoke(enrichedRequest ?: request, userFormattedException)
            throw userFormattedException
        }
    }
}
