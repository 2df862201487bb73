package com.solrivia.mobile.logger

import java.util.concurrent.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [LogService] implementation that delegates HTTP POST to an injected
 * [LogTransport].
 *
 * Request body is `{"log_list":[ <single event> ]}`, one HTTP POST per
 * event. No batching, no offline replay, no local queue.
 */
class FetchLogService(
    private val transport: LogTransport,
) : LogService {

    /**
     * Suspends until the post finishes or fails, and only cancellation escapes to the caller.
     */
    override suspend fun send(event: LogEvent) {
        post(event)
    }

    private suspend fun post(event: LogEvent) {
        try {
            // Encoding sits inside the try, so a serialization failure is swallowed like a network
            // failure.
            val body = LoggerJson.encodeToString(
                SdkLogRequest.serializer(),
                SdkLogRequest(logList = listOf(event))
            )
            // Sends one POST per call, with a body holding a one-item log_list.
            transport.post(
                url = LogConstants.LOGS_URL,
                headers = mapOf("Content-Type" to "application/json"),
                body = body,
            )
        } catch (ce: CancellationException) {
            // Coroutine cancellation must propagate so structured code keeps working.
            throw ce
        } catch (_: Throwable) {
            // Fire-and-forget: no retry, no queue. Failures are swallowed so
            // the host coroutine never crashes.
        }
    }

    /**
     * Wire shape: `{"log_list": [ ... ]}`.
     */
    @Serializable
    private data class SdkLogRequest(
        @SerialName("log_list")
        val logList: List<LogEvent>,
    )
}
