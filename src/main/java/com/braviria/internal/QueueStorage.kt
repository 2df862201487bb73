package com.braviria.internal

import android.content.Context
import android.util.Base64
import java.io.File
import kotlinx.coroutines.sync.Mutex

internal class QueueStorage(context: Context) {
    /**
     * Lazy, so the directory is only looked up and created the first time a message is deleted.
     */
    private val queueDirectory = lazy { getQueueDirectory(context = context) }
    val sendMutex = Mutex()

    companion object {
        private fun getQueueDirectory(context: Context): File {
            val dir = File(context.getDir("braviria", Context.MODE_PRIVATE), "SendingQueue")
            if (!dir.exists()) {
                // The mkdirs result is not checked; a failed create shows up later as failing file
                // operations.
                dir.mkdirs()
            }
            return dir
        }

        // Writes the message JSON as UTF-8, Base64 encoded without line breaks. Any exception is
        // logged and gives false.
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

    fun deleteMessage(id: String) {
        FileUtils.deleteFile(File(queueDirectory.value, id))
    }
}
