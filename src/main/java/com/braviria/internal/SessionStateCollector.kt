package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateCollector(private val sdk: BraviriaImpl) : FlowCollector<SessionEvent> {
    override suspend fun emit(value: SessionEvent) {
        when (value) {
            SessionEvent.Started -> {
                with(sdk.sessionManager) {
                    // Track session start if not already active or session was expired
                    if (!sessionActive.getAndSet(true) || expireSessionIfIdle()) {
                        eventTracker.track(Event("session_start"))
                    }
                    restoreSession()
                }
                // Start the sending thread once, then mark the queue as running
                with(sdk.sendingQueue) {
                    if (!thread.isAlive) {
                        // The check is repeated under the lock so that two concurrent Started
                        // events cannot call start twice, which would throw.
                        synchronized(thread) {
                            if (!thread.isAlive) thread.start()
                        }
                    }
                    isStopped = false
                    // Zero means no idle time is counted while the session runs; Stopped sets the
                    // real time.
                    lastActivityTime = 0L
                }
            }

            SessionEvent.Stopped -> {
                sdk.remoteLogger.apply {
                    // enabled is nullable, so only an explicit true signals. If
                    // activeWorker is null, nothing is signalled.
                    if (enabled == true) flusher.activeWorker?.signal()
                }
                with(sdk.sessionManager) {
                    recordActivity()
                }
                with(sdk.sendingQueue) {
                    isStopped = true
                    lastActivityTime = System.currentTimeMillis()
                }
            }
        }
    }
}
