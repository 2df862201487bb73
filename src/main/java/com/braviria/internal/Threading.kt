/*
 * Holds the coroutine dispatchers and the main-thread Handler as lazy singletons, so each is
 * created on first use and then shared. limitedIoDispatcher caps IO work at 8 parallel tasks, and
 * singleThreadDispatcher runs everything on one daemon thread.
 */
package com.braviria.internal

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

internal object Threading {

    val defaultDispatcher = lazy { getDefaultDispatcher() }
    val limitedIoDispatcher = lazy { getLimitedIoDispatcher() }
    val mainDispatcher = lazy { getMainDispatcher() }
    val singleThreadDispatcher = lazy { newSingleThreadDispatcher() }
    val mainHandler = lazy { createMainHandler() }

    fun getDefaultDispatcher() = Dispatchers.Default

    fun getLimitedIoDispatcher() =
        Dispatchers.IO.limitedParallelism(8)

    fun getMainDispatcher() = Dispatchers.Main

    /**
     * The thread is a daemon named "Braviria.Main", so it never keeps the process alive.
     */
    fun newSingleThreadDispatcher() =
        Executors.newSingleThreadExecutor(::newDaemonThread).asCoroutineDispatcher()

    fun createMainHandler() = Handler(Looper.getMainLooper())

    fun runOnMainThread(action: () -> Unit) {
        // On the main thread the action runs at once, synchronously; from any other thread it is
        // posted to the main looper and runs later.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            action.invoke()
        } else {
            mainHandler.value.post(action)
        }
    }

    fun newDaemonThread(runnable: Runnable) = Thread(runnable, "Braviria.Main").apply {
        isDaemon = true
    }
}
