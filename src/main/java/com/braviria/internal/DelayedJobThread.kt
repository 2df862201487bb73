/*
 * Runs its job repeatedly on a timer thread. It waits up to firstWaitTimeout before the first run,
 * then after each run waits up to secondWaitTimeout in delayUnit. signal wakes the current wait
 * early, and terminate sets a flag and then wakes the wait, so the loop exits after the current
 * pass.
 */
package com.braviria.internal

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DelayedJobThread(
    job: Runnable,
    val delayUnit: TimeUnit
) : Thread(job, "RemoteLoggerScheduler") {
    
    val firstWaitTimeout = 3L
    val secondWaitTimeout = 3L
    val isTerminated = AtomicBoolean(false)
    /**
     * Set on the first loop pass so the initial wait happens only once.
     */
    val isSignalled = AtomicBoolean(false)
    val lock = ReentrantLock()
    val condition = lock.newCondition()
    
    fun signal() {
        if (!isTerminated.get()) {
            try {
                lock.lock()
                condition.signal()
                lock.unlock()
            } catch (e: Exception) {
                AdsLogger.CORE.logError(e) { signalFailedMessage() }
            }
        }
    }
    
    /**
     * The flag is set before signalling, so the woken loop sees it and stops; if woken during the
     * first wait, the job still runs once.
     */
    fun terminate() {
        isTerminated.set(true)
        try {
            lock.withLock {
                condition.signal()
            }
        } catch (e: Exception) {
            AdsLogger.CORE.logError(e) { terminateFailedMessage() }
        }
    }
    
    override fun run() {
        while (!isTerminated.get()) {
            lock.withLock {
                try {
                    // The first pass waits before running the job, every pass waits after it
                    if (isSignalled.compareAndSet(false, true)) {
                        condition.await(firstWaitTimeout, delayUnit)
                    }
                    // Runs the Runnable given to the constructor.
                    super.run()
                    condition.await(secondWaitTimeout, delayUnit)
                } catch (e: InterruptedException) {
                    super.run()
                }
            }
        }
    }
    
    companion object {
        private fun signalFailedMessage(): String {
            return "JobThread signal failed"
        }

        private fun terminateFailedMessage(): String {
            return "JobThread terminate failed"
        }
    }
}
