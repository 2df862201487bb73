/*
 * Builds Ktor HttpRequestBuilder objects from ApiRequest messages without sending them.
 * configureRequest first works out the URL: either the message's custom URL, or one assembled from
 * the configured host, prefix and endpoint. It then sets the method and the User-Agent header, a
 * JSON body for POST requests and optional timeouts. appendQuery adds the message's query
 * parameters to whichever URL was chosen.
 */
package com.braviria.internal

import android.net.Uri
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import org.json.JSONObject
import java.net.URL

internal class HttpRequestFactory(
    private val config: ConfigResolver,
    private val device: DeviceInfo
) {
    private val trailingSlashes = "/+$".toRegex()

    fun buildRequest(message: ApiRequest): HttpRequestBuilder = request {
        configureRequest(message, this)
    }

    private fun configureRequest(message: ApiRequest, request: HttpRequestBuilder) {
        with(request) {
            val requestUrl = when (message.urlMode) {
                UrlMode.CUSTOM_URL -> {
                    // CUSTOM_URL mode needs customUrl to be set, or the !! throws.
                    message.customUrl!!.appendQuery(message)
                }
                else -> {
                    val inputUrl = config.apiHost.let { apiHost ->
                        val scheme = if (apiHost.startsWith("http://") ||
                            apiHost.startsWith("https://")
                        ) {
                            apiHost
                        } else {
                            "https://" + apiHost
                        }

                        // Leading and trailing slashes are stripped before each part is appended.
                        // A prefix "/v1/" and an endpoint "/ads" therefore give the path v1/ads
                        // with no doubled slashes.
                        val prefix = slashTrimmer.replace(config.apiUrlPrefix, "")
                        val suffix = slashTrimmer.replace(message.endpoint as String, "")

                        Uri.parse(scheme)
                            .buildUpon()
                            .appendEncodedPath(prefix)
                            .appendEncodedPath(suffix)
                            .build()
                            .toString()
                    }
                    URL(inputUrl).appendQuery(message)
                }
            }
            url.takeFrom(requestUrl)
            this.method = HttpMethod(message.verb.toString())
            headers {
                addUserAgentHeader(this@headers)
            }
        }
        // A body is sent only for POST with at least one entry. Other verbs, or an empty map, send
        // no body and set no JSON content type.
        val body = if (message.verb == HttpVerb.POST &&
            message.body.isNotEmpty()
        ) {
            JSONObject(message.body.toMap()).toString()
        } else {
            null
        }
        body?.let {
            request.setBody(it)
            request.contentType(ContentType.Application.Json)
        }
        // One value sets the connect, request and socket timeouts alike. With null, no timeout is
        // set here.
        message.timeoutMillis?.let { millis ->
            request.timeout { setTimeouts(millis, this) }
        }
    }

    private fun URL.appendQuery(message: ApiRequest): URL =
        if (message.queryParams.isEmpty()) this else run {
            with(Uri.parse(toString())) {
                val existingQuery = encodedQuery
                // The separator depends on the existing query: no query gives "?", one ending in
                // "&" gives nothing, and any other gives "&". For example, a URL ending in "?a=1"
                // becomes "?a=1&" followed by the encoded parameters.
                val separator = when {
                    !existingQuery.isNullOrEmpty() -> when {
                        existingQuery.endsWith("&") -> ""
                        else -> "&"
                    }
                    else -> "?"
                }
                val query = QueryEncoder.encode(message.queryParams, null)
                URL(toString() + separator + query)
            }
        }

    private fun addUserAgentHeader(headers: HeadersBuilder) {
        headers.append(HttpHeaders.UserAgent, device.userAgent)
    }

    private fun setTimeouts(millis: Long, timeout: HttpTimeoutConfig) {
        timeout.apply {
            connectTimeoutMillis = millis
            requestTimeoutMillis = millis
            socketTimeoutMillis = millis
        }
    }

    companion object {
        private val slashTrimmer = "^/+|/+$".toRegex()
    }
}
