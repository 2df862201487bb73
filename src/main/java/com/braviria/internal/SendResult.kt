package com.braviria.internal

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import org.json.JSONObject

/**
 * A successful answer of the server.
 */
internal class SendResult(val response: HttpResponse) {
    val status: HttpStatusCode get() = response.status

    /**
     * A blank body gives an empty object; any other text that is not JSON throws JSONException.
     */
    suspend fun json(): JSONObject = response.bodyAsText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
}

/**
 * The service part of an API answer: a delay the server asks for and an error it reports.
 */
internal class ResponseData(val delay: Long, val code: Int, val message: String)

internal object ResponseFetcher {
    /**
     * A body without "code" gives Int.MIN_VALUE as the code.
     */
    suspend fun fetch(result: SendResult): ResponseData {
        val json = result.json()
        // A missing "delay" gives 0 and a missing "message" an empty string. getInt throws if
        // "code" is present but not a number.
        return ResponseData(
            delay = json.optLong("delay", 0L),
            code = if (json.has("code")) json.getInt("code") else Int.MIN_VALUE,
            message = json.optString("message", ""),
        )
    }
}

/**
 * The answer to the "config" request.
 */
internal class ConfigResponse(val config: RemoteConfig)

internal object ConfigResponseParser {
    /**
     * The body is the config itself.
     */
    suspend fun parse(result: SendResult?): ConfigResponse {
        // A null result throws IllegalArgumentException with this message.
        val response = requireNotNull(result) { "No answer to the config request" }
        return ConfigResponse(RemoteConfig(response.json()))
    }
}
