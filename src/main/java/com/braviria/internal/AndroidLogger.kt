package com.braviria.internal

import android.util.Log
import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

/** Logger implementation that prints messages via Android logcat */
class AndroidLogger : BaseLogger() {
  /**
   * Logging is on when forced through setEnabled or when logcat allows DEBUG for "braviria". That
   * property is read once, so changing it later has no effect.
   */
  override fun isEnabled() = forceEnabled || debugLoggable.value
  override fun setEnabled(enabled: Boolean) {
    forceEnabled = enabled
  }

  override fun log(
    tag: Tag,
    level: Level,
    message: String,
    timestamp: Long?,
  ) {
    val braviriaTag = "BraviriaSDK[$tag]"
    when (level) {
      Level.DEBUG -> Log.d(braviriaTag, message)
      Level.INFO -> Log.i(braviriaTag, message)
      Level.WARNING -> Log.w(braviriaTag, message)
      Level.ERROR -> Log.e(braviriaTag, message)
    }
  }

  override fun logError(
    tag: Tag,
    message: String,
    error: Throwable?,
  ) {
    // The stack trace is folded into the message text, and no timestamp is passed.
    log(tag, Level.ERROR, message + ":stacktrace[${Log.getStackTraceString(error)}]", null)
  }

  private var forceEnabled: Boolean = false
  /**
   * Computed on the first isEnabled call and cached after that.
   */
  private val debugLoggable = lazy { isDebugLoggable() }

  private fun isDebugLoggable(): Boolean =
    try {
      Log.isLoggable(TAG, Log.DEBUG)
    } catch (e: Exception) {
      // Do not crash due to logging setup
      false
    }

  private companion object {
    const val TAG = "braviria"
  }
}
