package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launch a coroutine in this [CoroutineScope] that:
 * - Catches any non-cancellation exception from [block]
 * - Logs it via [Throwable.printStackTrace]
 * - Calls [onPayload] with ``{ error: `<message>` }`` so the bridge caller gets a reply
 *
 * Use this instead of bare `launch { ... }` inside bridge endpoint implementations.
 */
fun CoroutineScope.bridgeLaunch(
    onPayload: suspend (payload: String) -> Unit,
    block: suspend () -> Unit,
): Job = launch {
    bridgeGuard(onPayload, block)
}

/** The same launch, with the scope passed as the first argument. */
@JvmName("bridgeLaunchIn")
fun bridgeLaunch(
    scope: CoroutineScope,
    onPayload: suspend (payload: String) -> Unit,
    block: suspend () -> Unit,
): Job = scope.bridgeLaunch(onPayload, block)

/**
 * Executes [block] with crash protection:
 * - Catches any non-cancellation exception from [block]
 * - Logs it via [Throwable.printStackTrace]
 * - Calls [onPayload] with ``{ error: `<message>` }`` so the bridge caller gets a reply
 */
suspend fun bridgeGuard(
    onPayload: suspend (payload: String) -> Unit,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled job stops instead of replying with an error.
        throw e
    } catch (e: Throwable) {
        e.printStackTrace()
        // A null message falls back to the class name, and to "unknown" for anonymous classes.
        val msg = e.message ?: e::class.simpleName ?: "unknown"
        // Escaped so the message cannot end the backtick string early.
        onPayload("{ error: `${escapeForJs(msg)}` }")
    }
}
