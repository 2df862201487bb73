package com.solrivia.mobile.interstitialads

import android.os.Handler
import android.os.Looper

private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Posts the original Throwable, unchanged, to the main looper, where it
 * escapes to the host's uncaught exception handler.
 */
fun rethrowToHost(t: Throwable) {
    // The throw happens later on the main thread, outside the caller's stack.
    mainHandler.post { throw t }
}

@JvmName("rethrowThisToHost")
fun Throwable.rethrowToHost() = rethrowToHost(this)
