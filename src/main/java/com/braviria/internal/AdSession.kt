package com.braviria.internal

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem
import java.io.Closeable
import java.io.File
import java.net.URL
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ad formats, as the requests name them.
 */
internal enum class AdFormat { INTERSTITIAL, REWARDED, BANNER }

/**
 * NEW -> LOADING -> READY or ERROR -> SHOWING -> FINISHED.
 */
internal enum class SessionState { NEW, LOADING, READY, ERROR, SHOWING, FINISHED }

internal data class AdLoadParams(
    val format: AdFormat? = null,
    val deviceAppHardwareAcceleration: Boolean? = null,
    val serverPayload: JSONObject? = null,
)

/**
 * The server's answer to an ad request: {"idAd", "winUrl", "lossUrl", "files": [{"name", "url"}],
 * "requiredHeap", "requiredRam", "immersive", "extras", ...}; the files land in the ad's cache folder.
 */
internal class AdCreative(val json: JSONObject) {
    val cacheName: String = json.getString("idAd")
    /**
     * A missing "files" array gives an empty list. The !! only runs inside a non-empty range,
     * where files is non-null.
     */
    val items: List<PrefetchItem> = json.optJSONArray("files").let { files ->
        (0 until (files?.length() ?: 0)).map {
            val file = files!!.getJSONObject(it)
            // A file entry without "name" or "url" throws JSONException, and a bad url throws
            // MalformedURLException. Either way, one bad entry fails the whole creative.
            PrefetchItem(file.getString("name"), URL(file.getString("url")), false)
        }
    }
    val resources: JSONArray? = json.optJSONArray("resources")
    /**
     * A missing expiresAt or sizeBytes reads as 0.
     */
    val expiresAt: Long = json.optLong("expiresAt")
    val sizeBytes: Long = json.optLong("sizeBytes")
    /**
     * A missing or empty string becomes null, so absent and empty look the same to callers.
     */
    val checksum: String? = json.optString("checksum").ifEmpty { null }
    val version: String? = json.optString("version").ifEmpty { null }
    val etag: String? = json.optString("etag").ifEmpty { null }
    val lastModified: String? = json.optString("lastModified").ifEmpty { null }
    val contentType: String? = json.optString("contentType").ifEmpty { null }
}

/**
 * One loaded ad: its cache folder is named [bidId]; [json] is the server's answer.
 */
internal class AdSession(val bidId: String, val format: AdFormat, init: (AdSession) -> AdSession = { it }) : Closeable {
    var prefetchItems: List<PrefetchItem> = emptyList()
    var resources: JSONArray? = null
    var expiresAt: Long = 0
    var sizeBytes: Long = 0
    var checksum: String? = null
    var version: String? = null
    var etag: String? = null
    var lastModified: String? = null
    var contentType: String? = null
    var json: JSONObject = JSONObject()

    // This runs after the fields above get their defaults, so what init sets stays. A field with
    // an initializer placed below this block would overwrite it.
    init {
        init(this)
    }

    // These are read from json on every access, so assigning a new json changes them all.
    val lossUrl: String? get() = json.optString("lossUrl").ifEmpty { null }
    val lossData: JSONObject get() = json
    val requiredHeap: Long get() = json.optLong("requiredHeap")
    val requiredRam: Long get() = json.optLong("requiredRam")
    // The screen is immersive unless the server sends "immersive": false.
    val settings: ActivitySettings get() = ActivitySettings(json.optBoolean("immersive", true))
    val bundle: Bundle get() = Bundle().apply { putBoolean("with_reward", format == AdFormat.REWARDED) }
    val fragmentClass: Class<out Fragment> get() = VideoAdFragment::class.java

    /**
     * Nothing to free here: the cache folder goes with the win or loss report.
     */
    override fun close() = Unit
}

internal object ResponseHandler {
    /**
     * An answer without "idAd" is no fill (null).
     */
    suspend fun handle(result: SendResult?): Result<AdCreative?> = runCatching {
        val json = result?.json()
        // A null result, a null json() or a missing "idAd" gives a successful null. An exception
        // from json() or from AdCreative gives a failed Result.
        if (json != null && json.has("idAd")) AdCreative(json) else null
    }
}

/**
 * The "ad" request: the format and who asks go in its data, [block] adds the request's values.
 */
internal fun MessageFactory.create(system: AdSystem, format: AdFormat, block: (RequestBuilder) -> Unit): ApiRequest {
    val builder = RequestBuilder(ApiRequests.apiRequestFor("ad"))
    // For example, INTERSTITIAL is sent as "interstitial".
    builder.data["adType"] = format.name.lowercase()
    builder.data["mediationNetwork"] = system.name.lowercase()
    block(builder)
    return ApiRequest(builder)
}

/**
 * getOrThrow rethrows a failed request, and no fill becomes NoFillError, so a return always holds
 * a creative.
 */
internal suspend fun AdRequest.makeRequest(format: AdFormat, cacheManager: AdCacheManager): AdCreative =
    AdRequestTask(this, format, cacheManager).execute().getOrThrow() ?: throw NoFillError()

internal suspend fun AdCacheManager.createCacheTask(request: AdRequest, format: AdFormat): AdSession = coroutineScope {
    with(CacheCreationTask(request, format, this@createCacheTask)) { create() }
}

/**
 * Files already in target are replaced. With the default error handler, a failed copy throws
 * rather than returning false.
 */
internal fun copyDirectory(source: File, target: File): Boolean = source.copyRecursively(target, overwrite = true)

internal fun cleanupCache(e: Exception, cacheName: String, cache: AdSession, cacheManager: AdCacheManager) {
    AdsLogger.ADS.logError(e) { "Couldn't cache ad: $cacheName" }
    cache.close()
    cacheManager.removeAd(cacheName)
}
