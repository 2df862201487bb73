/*
 * Returns the names of the finished files in the queue directory, skipping .tmp files. If
 * listFiles returns null, the result is an empty list.
 */
package com.braviria.internal

import java.io.File

internal class LoadMessagesTask(private val storageHolder: QueueStorage) {

    fun load(): List<String> {
        return storageHolder.queueDirectory.value
            .listFiles(::isCacheFile)
            ?.toList()
            ?.map { it.name }
            .orEmpty()
    }

    private companion object {
        fun isCacheFile(file: File): Boolean =
            file.isFile && file.exists() && !file.name.endsWith(".tmp")
    }
}
