/*
 * Runs blocks under a private reentrant monitor and returns each block's result.
 */
package com.solrivia.mobile

internal class SyncLock {
    private val lock = Any()

    fun <T> withLock(action: () -> T): T = synchronized(lock, action)
}
