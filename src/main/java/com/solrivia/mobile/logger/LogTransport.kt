package com.solrivia.mobile.logger

/**
 * Wire-format-agnostic transport for shipping log bodies.
 */
interface LogTransport {
    /**
     * Suspending, so callers need a coroutine; the body is passed through unformatted.
     */
    suspend fun post(url: String, headers: Map<String, String>, body: String)
}
