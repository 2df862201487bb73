/*
 * Declares the SDK's log sink: each line carries an SDK area tag plus either a severity level or
 * an error, and the sink can be switched off.
 */
package com.braviria.internal.logger

/**
 * A sink for SDK log lines.
 */
interface Logger {
    enum class Level { DEBUG, INFO, WARNING, ERROR }

    enum class Tag { CORE, ADS, EVENT, NETWORK, ADAPTER }

    fun isEnabled(): Boolean

    fun setEnabled(enabled: Boolean)

    fun log(tag: Tag, level: Level, message: String, timestamp: Long?)

    fun logError(tag: Tag, message: String, error: Throwable?)
}
