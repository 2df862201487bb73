/*
 * Fans every log call out to a list of loggers that starts with one AndroidLogger and grows
 * through addLogger. Each read or change of that list holds the list's own lock, so a logger added
 * from one thread can't break a loop running on another. Messages reach only the loggers that are
 * enabled at that moment.
 */
package com.braviria.internal

import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

internal object CompositeLogger : BaseLogger() {
  /**
   * True as soon as one logger is on, so the composite counts as on even if the others are off.
   */
  override fun isEnabled() = synchronized(loggers) { loggers.any { it.isEnabled() } }

  override fun setEnabled(enabled: Boolean) {
    synchronized(loggers) { loggers.forEach { it.setEnabled(enabled) } }
  }

  override fun log(
    tag: Tag,
    level: Level,
    message: String,
    timestamp: Long?,
  ) {
    synchronized(loggers) {
      for (logger in loggers) {
        if (logger.isEnabled()) {
          logger.log(tag, level, message, timestamp)
        }
      }
    }
  }

  override fun logError(
    tag: Tag,
    message: String,
    error: Throwable?,
  ) {
    synchronized(loggers) {
      for (logger in loggers) {
        if (logger.isEnabled()) {
          // With no throwable the message still goes out at ERROR level, through plain log, so no
          // logger is given a null error.
          if (error != null) {
            logger.logError(tag, message, error)
          } else {
            logger.log(tag, Level.ERROR, message, null)
          }
        }
      }
    }
  }

  @JvmStatic
  fun addLogger(logger: ExternalLogger) {
    synchronized(loggers) { loggers.add(logger) }
  }

  private val loggers = mutableListOf<BaseLogger>().apply {
    add(AndroidLogger())
  }
}
