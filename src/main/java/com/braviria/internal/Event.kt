/*
 * Holds the event, session and revenue data the SDK reports, and MessageFactory, which turns an
 * event or a bare URL into an ApiRequest. Each create starts a RequestBuilder, runs the caller's
 * block on it, then builds the request from it. Session converts to and from JSON using the same
 * keys both ways.
 */
package com.braviria.internal

import java.net.URL
import java.util.UUID
import org.json.JSONObject

typealias Params = Map<String, Any?>

/**
 * An event for the API server; [type] tells the events the mediation adapter reports apart.
 */
internal class Event(val name: String, val params: Params = emptyMap(), val type: Int = 0)

internal object MessageFactory {
    fun create(event: Event, block: RequestBuilder.() -> Unit): ApiRequest {
        val builder = RequestBuilder(ApiRequests.apiRequestFor("event"))
        // Set before the block runs, so the block can overwrite either value.
        builder.data["eventName"] = event.name
        builder.data["eventParams"] = event.params
        builder.block()
        return ApiRequest(builder)
    }

    /**
     * A plain GET of the URL, e.g. a tracking pixel.
     */
    fun create(url: URL, block: RequestBuilder.() -> Unit): ApiRequest {
        val builder = RequestBuilder(
            ApiRequest(
                target = ApiTarget.CUSTOM_URL,
                type = ApiRequestType.URL,
                urlMode = UrlMode.CUSTOM_URL,
                verb = HttpVerb.GET,
                url = url,
            )
        )
        builder.block()
        return ApiRequest(builder)
    }
}

/**
 * One app session and its ad counters.
 */
internal class Session(
    val id: String = UUID.randomUUID().toString(),
    val start: Long = System.currentTimeMillis() / 1000,
    var adsShown: Int = 0,
    var adsErrors: Int = 0,
    var maxPrice: Double = 0.0,
    var avgPrice: Double = 0.0,
) {
    /**
     * id and start must be present, since getString and getLong throw when a key is missing; the
     * counters and prices default to 0.
     */
    constructor(json: JSONObject) : this(
        json.getString("id"),
        json.getLong("start"),
        json.optInt("adsShown"),
        json.optInt("adsErrors"),
        json.optDouble("maxPrice", 0.0),
        json.optDouble("avgPrice", 0.0),
    )

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("start", start)
        .put("adsShown", adsShown)
        .put("adsErrors", adsErrors)
        .put("maxPrice", maxPrice)
        .put("avgPrice", avgPrice)
}

/**
 * The last ad impression with a known price.
 */
internal class ImpressionInfo(
    val price: Double,
    val precision: String?,
    val networkName: String?,
    val customSdkNetworkName: String?,
    val ts: Long,
)

internal class RevenueInfo(val revenue: Double, val params: Params)

/**
 * Volatile, so a value set on one thread is seen by reads on other threads; null means the app has
 * not set it.
 */
object MediationSettings {
    @Volatile
    var consentString: String? = null

    @Volatile
    var usPrivacyConsentString: String? = null

    @Volatile
    var tcfGdprApplies: Boolean? = null

    @Volatile
    var isAgeRestrictedUser: Boolean? = null
}
