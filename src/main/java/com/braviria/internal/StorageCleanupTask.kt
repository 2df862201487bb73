/*
 * Repairs the queue directory while holding the send mutex, so it cannot overlap other code
 * holding that mutex. It deletes zero-length files, then resolves leftover .tmp files. Failures
 * for a single file and for the whole pass are logged, not thrown.
 */
package com.braviria.internal

import java.io.File

import kotlinx.coroutines.sync.withLock

internal class StorageCleanupTask(private val storage: QueueStorage) {

    suspend fun cleanup() {
        storage.sendMutex.withLock {
            try {
                // Empty files are removed first, so an empty temp file is deleted here instead of
                // being renamed below.
                val emptyFiles = storage.queueDirectory.value.listFiles(::isEmptyFile).orEmpty()
                emptyFiles.forEach { it.deleteFile() }

                // Leftover temp files are dropped if the final file exists, otherwise moved into place
                val tempFiles = storage.queueDirectory.value.listFiles(::isTempFile).orEmpty()
                tempFiles.forEach {
                    try {
                        // For example, "a.tmp" maps to the target "a".
                        val targetFile = File(storage.queueDirectory.value, it.name.replace(".tmp", ""))
                        if (targetFile.exists()) {
                            it.deleteFile()
                        } else {
                            it.renameFile(targetFile)
                        }
                    } catch (e: Exception) {
                        AdsLogger.NETWORK.log(e) { describeStorageFile(it) }
                    }
                }
            } catch (e: Exception) {
                AdsLogger.NETWORK.log(e) { describeStorageError() }
            }
        }
    }

    companion object {
        private fun isEmptyFile(file: File): Boolean =
            file.isFile && file.exists() && file.length() <= 0

        private fun isTempFile(file: File): Boolean =
            file.isFile && file.exists() && file.name.endsWith(".tmp")

        private fun describeStorageFile(file: File): String {
            return "Couldn't prepare storage file $file"
        }

        private fun describeStorageError(): String {
            return "Couldn't prepare storage"
        }
    }
}
