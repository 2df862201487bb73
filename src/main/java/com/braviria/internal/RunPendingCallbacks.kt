/*
 * Runs every queued callback under its lock, then empties the queue.
 */
package com.braviria.internal

internal fun BraviriaImpl.runPendingCallbacks() {
    synchronized(pendingCallbacks) {
        pendingCallbacks.forEach { it() }
        pendingCallbacks.clear()
    }
}
