package com.braviria.internal

import android.content.SharedPreferences
import io.ktor.client.plugins.api.createClientPlugin
import java.io.File
import java.net.URLEncoder

/**
 * Logs each request's method and full URL at debug level before sending. The URL includes the
 * query, so parameter values show up in the log.
 */
internal val ApiRequestPlugin = createClientPlugin("ApiRequestPlugin") {
    onRequest { request, _ ->
        AdsLogger.NETWORK.debug { "Request: ${request.method.value} ${request.url.buildString()}" }
    }
}

internal object QueryEncoder {
    /**
     * Joins the parameters as an URL query; null values are left out. Encodes in UTF-8 unless
     * another charset is named.
     */
    fun encode(params: Map<String, Any?>, charset: String?): String =
        params.filterValues { it != null }.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, charset ?: "UTF-8") + "=" + URLEncoder.encode(value.toString(), charset ?: "UTF-8")
        }
}

/**
 * When the server last answered, and the pause it last asked for.
 */
internal class NetworkStatsProvider(private val prefs: Lazy<SharedPreferences>) {
    /**
     * "tsLastServer" and "serverDelay" are the stored keys, so renaming them loses saved values.
     * Both read 0 until first written.
     */
    var lastServerTime: Long
        get() = prefs.value.getLong("tsLastServer", 0L)
        set(value) {
            // apply() writes to disk in the background, but the next read sees the new value at
            // once.
            prefs.value.edit().putLong("tsLastServer", value).apply()
        }

    var serverDelay: Long
        get() = prefs.value.getLong("serverDelay", 0L)
        set(value) {
            prefs.value.edit().putLong("serverDelay", value).apply()
        }
}

internal fun saveServerDelay(networkStatsProvider: NetworkStatsProvider, delay: Long) {
    networkStatsProvider.serverDelay = delay
}

internal fun saveServerTime(networkStatsProvider: NetworkStatsProvider, time: Long) {
    networkStatsProvider.lastServerTime = time
}

internal fun readServerTime(networkStatsProvider: NetworkStatsProvider): Long = networkStatsProvider.lastServerTime

/**
 * Seconds, not milliseconds: 1_700_000_123_456 ms gives 1_700_000_123. readServerTime returns
 * whatever was saved, in whatever unit the caller used.
 */
internal fun readClientTime(networkStatsProvider: NetworkStatsProvider): Long = System.currentTimeMillis() / 1000

internal object FileUtils {
    /**
     * Writes through a ".tmp" file that is then moved into place, so a reader never sees half a
     * file.
     */
    fun writeBytes(file: File, bytes: ByteArray): Boolean {
        // The temp file sits beside the target, so the rename stays within one folder.
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeBytes(bytes)
        return temp.renameTo(file)
    }

    /**
     * Returns true when the file is already gone, so deleting twice is not an error.
     */
    fun deleteFile(file: File): Boolean = !file.exists() || file.delete()
}

internal fun File.deleteFile() = FileUtils.deleteFile(this)

internal fun File.renameFile(target: File) = renameTo(target)

internal fun File.deleteDirectory() = deleteRecursively()
