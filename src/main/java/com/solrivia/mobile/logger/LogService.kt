package com.solrivia.mobile.logger

/**
 * Transport-agnostic send contract for SDK logging.
 *
 * Payload construction is upstream (callers build a [LogEvent]); delivery is
 * downstream (this interface). Implementations must be fire-and-forget:
 * no retry loop, no local queue, no offline persistence.
 */
interface LogService {
    /**
     * Each call should make one delivery attempt and keep nothing for later.
     */
    suspend fun send(event: LogEvent)

    /**
     * Release resources owned by the service. Default is no-op.
     */
    suspend fun onDestroy() {}
}
