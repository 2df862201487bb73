/*
 * Runs a fetch-style HTTP request described by a JSON payload on a background coroutine scope and
 * returns the outcome as a JavaScript object-literal string through a suspend callback. The JSON
 * is decoded into FetchProps, turned into a Ktor request on either a named shared client or this
 * module's own client, and the response body comes back as escaped text or base64. Failures other
 * than cancellation are reported through the same callback as an error literal. close cancels the
 * scope, then closes the module's own client.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Easy window.fetch support.
 */
class Fetch(
    private val coroutineScope: CoroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaFetch") + SupervisorJob()
    ),
    internal val httpClient: HttpClient = HttpClient { SharedHttpClients.applyConfig(this) }
) : ClosableModule {

    // Returns the launched Job so the caller can cancel it; onPayload receives the success
    // literal, or the error literal if any step, including a throwing onPayload, fails.
    fun fetch(props: JsonElement?, onPayload: suspend (String) -> Unit): Job {

        return coroutineScope.launch {

            runCatching {
                // A null props leaves fetchProps null, so every default applies: empty resource,
                // GET, no headers, no body. JSON without a "props" field fails to decode, because
                // Props has no default, and ends in the error branch.
                val fetchProps = props?.let { defaultJson.decodeFromJsonElement<FetchProps?>(it) }
                val resource = fetchProps?.resource ?: ""
                val method = fetchProps?.props?.method ?: "GET"
                val headers = fetchProps?.props?.headers ?: mapOf()
                val body = fetchProps?.props?.body
                val useBytesInsteadOfString = fetchProps?.props?.binary ?: false
                val propsPool = fetchProps?.props?.ktor?.pool
                // A named pool takes precedence; fall back to this module's own client
                val appliedKtorSettings = if (propsPool != null) {
                    SharedHttpClients.get(propsPool) ?: httpClient
                } else {
                    httpClient
                }
                // Only the exact key "Content-Encoding" is checked; when it is absent, the
                // nullable equals returns false, so no compression happens.
                val gzip: Boolean = headers["Content-Encoding"].equals("gzip", ignoreCase = true)


                val call = HttpStatement(HttpRequestBuilder().apply {
                    url(resource)

                    // Any non-null ktor object installs the timeout block, even one that only
                    // names a pool, passing its null fields through.
                    val timeout = fetchProps?.props?.ktor
                    if (timeout != null) {
                        timeout {
                            connectTimeoutMillis = timeout.connectTimeoutMillis
                            requestTimeoutMillis = timeout.requestTimeoutMillis
                            socketTimeoutMillis = timeout.socketTimeoutMillis
                        }
                    }

                    this.method = HttpMethod.parse(method)
                    headers {
                        headers.forEach { (key, value) ->
                            append(key, value)
                        }
                    }

                    // The binary flag controls both directions: a request body is base64-decoded
                    // here (for example "aGk=" becomes the two bytes of "hi"), and the response is
                    // base64-encoded below.
                    body?.let { str ->

                        val input = if (useBytesInsteadOfString) {
                            str.decodeBase64Bytes()
                        } else {
                            str.encodeToByteArray()
                        }

                        // Compression follows the declared header, so the body sent matches its
                        // Content-Encoding.
                        val bytes = if (gzip) {
                            gzip(input)
                        } else {
                            input
                        }
                        setBody(bytes)
                    }
                }, appliedKtorSettings)

                val res = call.execute()
                val resBody = if (useBytesInsteadOfString) {
                    res.readRawBytes().encodeBase64()
                } else {
                    res.bodyAsText().escapeForJs()
                }

                // Fields are backtick-delimited; base64 output has no backticks, so only the text
                // branch needs escaping.
                onPayload(
                    "{status:${res.status.value},statusText:`${res.status.description.escapeForJs()}`,url:`${resource.escapeForJs()}`,body:`${resBody}`}"
                )


            }.getOrElse { ex ->
                when (ex) {
                    is CancellationException -> throw ex
                    else -> {
                        // Falls back from the message to the exception's class name, then to
                        // "error", so the literal always carries some text.
                        val msg = (ex.message ?: ex::class.simpleName ?: "error").escapeForJs()
                        onPayload("{ error: `$msg` }")
                    }
                }
            }
        }
    }

    // The scope is cancelled before the client is closed so running requests stop first; clients
    // taken from a named pool are not closed here.
    override fun close() {
        coroutineScope.cancel("Fetch closed")
        httpClient.close()
    }

    // Mirrors the JSON sent by the caller; only props is required, and its own fields all have
    // defaults.
    @Serializable
    data class FetchProps(
        val resource: String? = null,
        val props: Props
    ) {
        @Serializable
        data class Ktor(
            val connectTimeoutMillis: Long? = null,
            val requestTimeoutMillis: Long? = null,
            val socketTimeoutMillis: Long? = null,
            val pool: String? = null
        )

        @Serializable
        data class Props(
            val method: String = "GET",
            val headers: Map<String, String> = mapOf(),
            val body: String? = null,
            val binary: Boolean = false,
            val ktor: Ktor? = null
        )
    }
}
