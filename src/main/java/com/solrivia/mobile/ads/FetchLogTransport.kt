/*
 * Sends log payloads as HTTP POST requests through the Fetch module by building fetch properties
 * and serializing them to JSON.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.LogTransport
import kotlinx.serialization.json.encodeToJsonElement

class FetchLogTransport(
    private val fetch: Fetch,
) : LogTransport {

    override suspend fun post(url: String, headers: Map<String, String>, body: String) {
        // Caller headers are merged with Content-Encoding gzip, which replaces any caller value
        // for that key; the connect, socket and request timeouts are each 3000 ms.
        val props = Fetch.FetchProps(
            resource = url,
            props = Fetch.FetchProps.Props(
                method = "POST",
                headers = headers + ("Content-Encoding" to "gzip"),
                body = body,
                ktor = Fetch.FetchProps.Ktor(
                    connectTimeoutMillis = 3000,
                    socketTimeoutMillis = 3000,
                    requestTimeoutMillis = 3000,
                    pool = "log"
                )
            )
        )

        // The completion callback is empty, so the response is ignored.
        fetch.fetch(defaultJson.encodeToJsonElement(props)) {}
    }
}
