package com.braviria.internal

import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Sends the SDK's log lines to the API server in batches, while the remote config turns it on.
 */
internal class RemoteLogger(private val sendingQueue: MessageSender) : ExternalLogger() {
    /**
     * Null until the remote config sets it; isEnabled treats null as off.
     */
    @Volatile
    var enabled: Boolean? = null

    val buffer = mutableListOf<JSONObject>()

    /**
     * Runs flush on its timer; log wakes it early when the buffer fills.
     */
    val flusher = DelayedJobScheduler(Runnable { flush() }, TimeUnit.SECONDS)

    override fun isEnabled() = enabled == true

    /**
     * Remote logging follows the remote config only, not the app's debug switch.
     */
    override fun setEnabled(enabled: Boolean) = Unit

    override fun log(tag: Tag, level: Level, message: String, timestamp: Long?) {
        // The size is taken inside the lock, so it counts this line.
        val size = synchronized(buffer) {
            buffer.add(
                JSONObject()
                    .put("tag", tag.name)
                    .put("level", level.name)
                    .put("message", message)
                    .put("ts", timestamp ?: System.currentTimeMillis())
            )
            buffer.size
        }
        // At 50 or more buffered lines the active worker is signalled to flush now. With no active
        // worker, the lines wait for the next scheduled run.
        if (size >= BATCH_SIZE) flusher.activeWorker?.signal()
    }

    override fun logError(tag: Tag, message: String, error: Throwable?) {
        log(tag, Level.ERROR, message + (error?.let { ": ${it.stackTraceToString()}" } ?: ""), null)
    }

    /**
     * Queues what the buffer holds as one "log" request.
     */
    fun flush() {
        val batch = synchronized(buffer) {
            // Copy and clear happen under one lock, so a line logged meanwhile lands in the next
            // batch.
            buffer.toList().also { buffer.clear() }
        }
        if (batch.isEmpty()) return
        val builder = RequestBuilder(ApiRequests.apiRequestFor("log"))
        builder.data["logs"] = batch
        sendingQueue.send(ApiRequest(builder))
    }

    private companion object {
        const val BATCH_SIZE = 50
    }
}
