package com.braviria.internal

import android.content.res.AssetManager
import java.io.File
import java.io.FilenameFilter
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Why an ad ended without being shown to its end.
 */
internal enum class LossReason { SKIP_SHOWING, CACHE_ERROR }

/**
 * The cached answer of an ad request, as stored in the ad's data.json.
 */
internal class CacheResponse(val json: JSONObject) {
    /**
     * getString throws JSONException when "idAd" is missing, so no response is built without it.
     */
    val adId: String = json.getString("idAd")
    val extras: JSONObject? = json.optJSONObject("extras")
    /**
     * optString gives "" for a missing key; takeIf turns that into null, and the same holds for
     * lossUrl.
     */
    val winUrl: String? = json.optString("winUrl").takeIf { it.isNotEmpty() }
    val lossUrl: String? = json.optString("lossUrl").takeIf { it.isNotEmpty() }
}

internal class AdData(val json: JSONObject)

/**
 * The outcome of a show; empty when the show never reported back.
 */
internal class AdResultHolder

/**
 * A file the ad pages share, fetched ahead of the ads.
 */
internal class PrefetchItem(val name: String, val url: URL, val overwrite: Boolean) {
    /**
     * The URL constructor throws on a malformed url; a missing "overwrite" reads as false.
     */
    constructor(json: JSONObject) : this(json.getString("name"), URL(json.getString("url")), json.optBoolean("overwrite"))
}

internal class PrefetchResponse(val items: List<PrefetchItem>)

/**
 * Reads the "prefetch" answer: {"items": [{"name", "url", "overwrite"}]}.
 */
internal suspend fun SendResult?.parseResponse(): PrefetchResponse {
    /**
     * A null answer throws IllegalArgumentException with this message.
     */
    val json = requireNotNull(this) { "No answer to the prefetch request" }.json()
    val items = json.optJSONArray("items")
    /**
     * A missing "items" gives an empty range, so items!! is reached only when items is non-null.
     */
    return PrefetchResponse((0 until (items?.length() ?: 0)).map { PrefetchItem(items!!.getJSONObject(it)) })
}

internal class PrefetchTask(
    private val item: PrefetchItem,
    private val cacheManager: AdCacheManager,
    private val retries: Int,
    private val timeout: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cacheManager.downloadPrefetchFile(item, cacheManager.prefetchDir, retries, timeout, item.name)
    }
}

/**
 * Keeps the file's name and replaces any file of that name in dir.
 */
internal fun File.copyFile(dir: File): File = copyTo(File(dir, name), overwrite = true)

/**
 * The cached ads' files and the SDK's bundled assets, as the ad pages are served from them.
 */
internal open class AdCacheSource(
    val cacheDirProvider: () -> File,
    val eventTracker: EventTracker,
    val assets: AssetManager,
    val fileLoader: FileDownloader,
) {
    // Only files named index.html match.
    val fileFilter: (directory: File, name: String) -> Boolean = { _, name -> name == "index.html" }
}
