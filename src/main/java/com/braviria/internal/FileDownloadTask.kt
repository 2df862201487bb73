/*
 * Streams an HTTP response body into a target file and logs when it finishes. On failure it may
 * delete the partly written file. Cancellation is rethrown unchanged, and any other error is
 * wrapped in a DownloadException that carries the URL.
 */
package com.braviria.internal

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.exhausted
import io.ktor.utils.io.readRemaining

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.io.asSink

/**
 * deleteOnFailure is a shared mutable flag that is read only when a failure happens, so its value
 * at that moment decides whether the file is deleted.
 */
internal class FileDownloadTask(private val target: File, private val deleteOnFailure: Ref.BooleanRef, private val url: URL) {

    suspend fun HttpResponse.save() {
        try {
            val channel = call.body<ByteReadChannel>()
            val sink = FileOutputStream(target).asSink()

            sink.use {
                // Each readRemaining takes the bytes available so far. Looping until the channel
                // is exhausted writes the whole body, and use closes the sink afterwards.
                while (!channel.exhausted()) {
                    val chunk = channel.readRemaining()
                    chunk.transferTo(sink)
                }
            }

            AdsLogger.NETWORK.log {
                describeDownload(url, target)
            }
        } catch (e: Exception) {
            if (deleteOnFailure.element && target.exists()) {
                target.deleteFile()
            }
            if (e is CancellationException) {
                throw e
            } else {
                throw DownloadException(url.toString(), e)
            }
        }
    }

    private companion object {

        fun describeDownload(url: URL, file: File): String {
            return "Completed loading file from: $url to $file"
        }
    }
}
