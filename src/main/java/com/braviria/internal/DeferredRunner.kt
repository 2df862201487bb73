package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

/**
 * Calls the block directly in the calling coroutine; the scope is not used.
 */
internal class DeferredRunner(private val block: () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = block()
}
