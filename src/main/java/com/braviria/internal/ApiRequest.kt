/*
 * Models a request as an immutable value. RequestBuilder copies a request into mutable root and
 * data maps, and its constructor joins them back into a new request. modify changes only the retry
 * count and creation time. toJson and fromJson convert a request to JSON and back, and
 * JSONObject.toMap turns stored bodies into Kotlin maps.
 */
package com.braviria.internal

import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal enum class ApiTarget { BRAVIRIA, CUSTOM_URL }

internal enum class ApiRequestType { EVENT, URL }

internal enum class UrlMode { API, CUSTOM_URL }

internal enum class HttpVerb { GET, POST }

/**
 * One request to the API server or to a plain URL. The JSON body is [body]; the SDK's own values
 * go under its "data" key. Requests are values: [modify] and [RequestBuilder] make changed copies.
 */
internal class ApiRequest(
    val target: ApiTarget = ApiTarget.BRAVIRIA,
    val type: ApiRequestType = ApiRequestType.EVENT,
    val urlMode: UrlMode = UrlMode.API,
    val verb: HttpVerb = HttpVerb.POST,
    val endpoint: String? = null,
    val url: URL? = null,
    val body: Map<String, Any?> = emptyMap(),
    val queryParams: Map<String, Any?> = emptyMap(),
    val timeoutMillis: Long? = null,
    val retries: Int = 0,
    val retriesToDelete: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    val undoBeforeSendForSec: Long? = null,
    val shouldRetryOnTerminalExceptions: Boolean = false,
) {
    /**
     * Another name for url.
     */
    val customUrl: URL? get() = url

    /**
     * The body is root plus "data" only when data is non-empty, so an empty data map drops the
     * key. A set builder override wins; for example, timeout 5000 replaces the source's
     * timeoutMillis, while null keeps it. The source's retries and createdAt are copied unchanged.
     */
    constructor(builder: RequestBuilder) : this(
        target = builder.source.target,
        type = builder.source.type,
        urlMode = builder.source.urlMode,
        verb = builder.source.verb,
        endpoint = builder.source.endpoint,
        url = builder.source.url,
        body = builder.root + if (builder.data.isEmpty()) emptyMap() else mapOf("data" to builder.data),
        queryParams = builder.source.queryParams,
        timeoutMillis = builder.timeout ?: builder.source.timeoutMillis,
        retries = builder.source.retries,
        retriesToDelete = builder.maxRetries ?: builder.source.retriesToDelete,
        createdAt = builder.source.createdAt,
        undoBeforeSendForSec = builder.retryTimeout ?: builder.source.undoBeforeSendForSec,
        shouldRetryOnTerminalExceptions = builder.source.shouldRetryOnTerminalExceptions,
    )

    /**
     * Only retries and createdAt can change through modify.
     */
    class Changes(var retries: Int, var createdAt: Long)

    /**
     * Copies every other field; for example, modify { retries += 1 } gives a request one retry
     * higher with the same body.
     */
    fun modify(block: Changes.() -> Unit): ApiRequest {
        val changes = Changes(retries, createdAt).apply(block)
        return ApiRequest(
            target, type, urlMode, verb, endpoint, url, body, queryParams, timeoutMillis,
            changes.retries, retriesToDelete, changes.createdAt, undoBeforeSendForSec,
            shouldRetryOnTerminalExceptions
        )
    }

    /**
     * JSONObject.put with null removes the key, so a null endpoint, url, timeoutMillis or
     * undoBeforeSendForSec is simply absent; fromJson reads an absent key as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("target", target.name)
        put("type", type.name)
        put("urlMode", urlMode.name)
        put("verb", verb.name)
        put("endpoint", endpoint)
        put("url", url?.toString())
        put("body", JSONObject(body))
        put("queryParams", JSONObject(queryParams))
        put("timeoutMillis", timeoutMillis)
        put("retries", retries)
        put("retriesToDelete", retriesToDelete)
        put("createdAt", createdAt)
        put("undoBeforeSendForSec", undoBeforeSendForSec)
        put("shouldRetryOnTerminalExceptions", shouldRetryOnTerminalExceptions)
    }

    override fun toString(): String = "ApiRequest(${type.name} ${endpoint ?: url}, retries=$retries)"

    companion object {
        /**
         * Required keys are read with get*, which throws JSONException when one is missing. An
         * unknown enum name makes valueOf throw IllegalArgumentException.
         */
        fun fromJson(json: JSONObject) = ApiRequest(
            target = ApiTarget.valueOf(json.getString("target")),
            type = ApiRequestType.valueOf(json.getString("type")),
            urlMode = UrlMode.valueOf(json.getString("urlMode")),
            verb = HttpVerb.valueOf(json.getString("verb")),
            endpoint = json.optString("endpoint").takeIf { json.has("endpoint") },
            url = json.optString("url").takeIf { json.has("url") }?.let { URL(it) },
            body = json.getJSONObject("body").toMap(),
            queryParams = json.getJSONObject("queryParams").toMap(),
            timeoutMillis = if (json.has("timeoutMillis")) json.getLong("timeoutMillis") else null,
            retries = json.getInt("retries"),
            retriesToDelete = json.getInt("retriesToDelete"),
            createdAt = json.getLong("createdAt"),
            undoBeforeSendForSec = if (json.has("undoBeforeSendForSec")) json.getLong("undoBeforeSendForSec") else null,
            shouldRetryOnTerminalExceptions = json.getBoolean("shouldRetryOnTerminalExceptions"),
        )
    }
}

/**
 * Nested objects become maps, but array elements are taken as they are, so an object inside an
 * array stays a JSONObject.
 */
internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = get(key)) {
        is JSONObject -> value.toMap()
        is JSONArray -> (0 until value.length()).map { value.get(it) }
        // JSONObject.NULL becomes Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * A changeable copy of a request: [root] is the top of the body, [data] its "data" object.
 */
internal open class RequestBuilder(val source: ApiRequest) {
    /**
     * Copies every body key except "data" into a new mutable map, so edits do not touch the source
     * request.
     */
    val root: MutableMap<String, Any?> = source.body.filterKeys { it != "data" }.toMutableMap()

    /**
     * "data" may be a Map built in code or a JSONObject read back from JSON. Anything else, or a
     * missing key, starts an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    val data: MutableMap<String, Any?> = when (val d = source.body["data"]) {
        is Map<*, *> -> (d as Map<String, Any?>).toMutableMap()
        is JSONObject -> d.toMap().toMutableMap()
        else -> mutableMapOf()
    }

    /** The request body that ad requests fill. */
    val body: MutableMap<String, Any?> get() = data

    /**
     * Null keeps the source's value when the request is built.
     */
    var timeout: Long? = null
    /**
     * Replaces retriesToDelete when set.
     */
    var maxRetries: Int? = null
    /**
     * Replaces undoBeforeSendForSec when set.
     */
    var retryTimeout: Long? = null
    var foreground: Boolean? = null
}

/**
 * Wraps a lambda as a named listener; invoke passes both arguments straight on.
 */
internal class ErrorDetectListener(private val onError: (ApiRequest, ApiException) -> Unit) :
        (ApiRequest, ApiException) -> Unit {
    override fun invoke(request: ApiRequest, error: ApiException) = onError(request, error)
}
