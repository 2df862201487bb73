/*
 * Keeps queued ApiRequest messages as one file each in a private SendingQueue directory. Each file
 * holds the request's JSON encoded as Base64 without line wrapping. The directory is created on
 * first access through the lazy queueDirectory. sendMutex is exposed for callers and is not used
 * here.
 */
package com.braviria.internal

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal class QueueStorage(context: Context) {
    val queueDirectory = lazy { getQueueDirectory(context = context) }
    val sendMutex = Mutex()

    companion object {
        private fun getQueueDirectory(context: Context): File {
            val dir = File(context.getDir("braviria", Context.MODE_PRIVATE), "SendingQueue")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

        // Returns FileUtils.writeBytes's result; any exception is logged and becomes false.
        fun storeMessage(file: File, message: ApiRequest): Boolean =
            try {
                FileUtils.writeBytes(
                    file = file,
                    bytes = Base64.encode(
                        message.toJson().toString().encodeToByteArray(),
                        Base64.NO_WRAP
                    )
                )
            } catch (e: Exception) {
                AdsLogger.NETWORK.error(e) { "Couldn't store message" }
                false
            }
    }

    /**
     * Keeps the message in a new file; returns its id, or null when it could not be written.
     */
    fun storeMessage(message: ApiRequest): String? {
        // Ids take the form "<millis>-<UUID>"; the leading timestamp makes a plain string sort
        // follow creation time while timestamps share a digit count.
        val id = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
        // takeIf yields the id only when the write returned true.
        return id.takeIf { storeMessage(File(queueDirectory.value, id), message) }
    }

    /**
     * The stored messages, oldest first.
     */
    fun getStoredMessageIds(): List<String> = LoadMessagesTask(this).load().sorted()

    fun getMessage(id: String): ApiRequest? = try {
        // Reverses storeMessage: Base64 decode, then UTF-8 JSON; a missing file, bad Base64 or bad
        // JSON is logged and yields null.
        val bytes = Base64.decode(File(queueDirectory.value, id).readBytes(), Base64.NO_WRAP)
        ApiRequest.fromJson(JSONObject(bytes.decodeToString()))
    } catch (e: Exception) {
        AdsLogger.NETWORK.error(e) { "Couldn't read message $id" }
        null
    }

    /**
     * Replaces the stored message with its retried form.
     */
    fun saveRetry(id: String, message: ApiRequest) {
        // Overwrites the same file under the same id, so its sort position is kept; a failed write
        // is only logged.
        storeMessage(File(queueDirectory.value, id), message)
    }

    fun deleteMessage(id: String) {
        FileUtils.deleteFile(File(queueDirectory.value, id))
    }
}
