/*
 * Routes SDK log lines through CompositeLogger, one enum value per tag. Every public method
 * funnels into write with a level and an optional throwable. The objects at the end are reusable
 * message lambdas for frequent errors.
 */
package com.braviria.internal

import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

/**
 * The SDK's logging facade: one channel per tag, each line built only when a logger is enabled.
 */
internal enum class AdsLogger(private val tag: Tag) {
    CORE(Tag.CORE),
    ADS(Tag.ADS),
    EVENT(Tag.EVENT),
    NETWORK(Tag.NETWORK),
    ADAPTER(Tag.ADAPTER);

    /**
     * Returns before calling message() when logging is off.
     */
    private fun write(level: Level, tr: Throwable?, message: () -> String) {
        if (!CompositeLogger.isEnabled()) return
        // ERROR goes to logError with the throwable kept. Another level with a throwable gets it
        // appended as text, as in "Fetch failed: java.io.IOException: boom", and the throwable
        // itself is not passed on.
        if (tr != null || level == Level.ERROR) {
            if (level == Level.ERROR) {
                CompositeLogger.logError(tag, message(), tr)
            } else {
                CompositeLogger.log(tag, level, message() + ": $tr", null)
            }
        } else {
            CompositeLogger.log(tag, level, message(), null)
        }
    }

    /**
     * The aliases differ only in name; debug, d and logDebug all write DEBUG with no throwable.
     */
    fun debug(message: () -> String) = write(Level.DEBUG, null, message)
    fun d(message: () -> String) = write(Level.DEBUG, null, message)
    fun logDebug(message: () -> String) = write(Level.DEBUG, null, message)
    fun info(message: () -> String) = write(Level.INFO, null, message)
    fun logInfo(message: () -> String) = write(Level.INFO, null, message)
    fun log(tr: Throwable? = null, message: () -> String) = write(Level.INFO, tr, message)
    fun warn(message: () -> String) = write(Level.WARNING, null, message)
    fun logWarning(message: () -> String) = write(Level.WARNING, null, message)
    fun w(tr: Throwable? = null, message: () -> String) = write(Level.WARNING, tr, message)
    fun error(tr: Throwable? = null, message: () -> String) = write(Level.ERROR, tr, message)
    /**
     * Unlike error, tr has no default and must be passed, even as null.
     */
    fun logError(tr: Throwable?, message: () -> String) = write(Level.ERROR, tr, message)
}

/**
 * Each call site shares this one lambda object instead of creating a new one.
 */
internal object AsidErrorMessage : () -> String {
    override fun invoke() = "Couldn't fetch ASID"
}

internal object OdidErrorMessage : () -> String {
    override fun invoke() = "Couldn't fetch ODID"
}

internal object ViewUpdateErrorMessage {
    val msg: () -> String = { "Couldn't update banner view" }
}
