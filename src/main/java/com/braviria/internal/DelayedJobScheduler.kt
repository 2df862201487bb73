/*
 * Runs one job on a background DelayedJobThread, with at most one thread alive at a time. stop
 * terminates the thread and clears it, so a later start creates a fresh thread.
 */
package com.braviria.internal

import java.io.Closeable
import java.util.concurrent.TimeUnit

internal class DelayedJobScheduler(private val job: Runnable, private val delayUnit: TimeUnit) : Closeable {

    @Volatile
    private var worker: DelayedJobThread? = null

    /**
     * The running worker; signalling it runs the job at once.
     */
    val activeWorker: DelayedJobThread? get() = worker

    fun start() {
        // The second check inside the lock ensures that concurrent start calls launch only one
        // thread.
        if (worker == null) {
            synchronized(this) {
                if (worker == null) {
                    worker = DelayedJobThread(job, delayUnit).apply {
                        start()
                    }
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        worker?.terminate()
        worker = null
    }

    override fun close() {
        stop()
    }
}
