package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Module counterpart for the browser-standard `setTimeout`.
 *
 * @property coroutineScope Scope used to run the delay + callback on `Dispatchers.IO`.
 */
class SetTimeout : ClosableModule {

    /**
     * SupervisorJob keeps one failed timer from cancelling the scope and every other pending
     * timer.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + CoroutineName("SdkSetTimeout") + SupervisorJob())

    /**
     * Executes `setTimeout(milliseconds)` and resolves with an empty JSON object `{}` after the delay.
     * Resolves immediately (no delay) when [SetTimeoutProps.milliseconds] is omitted.
     */
    fun setTimeout(props: JsonElement?, onPayload: suspend (String) -> Unit): Job {
        return bridgeLaunch(coroutineScope, onPayload) {
            // Null props or a JSON null decode to no milliseconds, so the callback fires without
            // waiting.
            val milliseconds = props?.let { defaultJson.decodeFromJsonElement<SetTimeoutProps?>(props) }?.milliseconds
            // A zero or negative value makes delay return at once.
            milliseconds?.let { delay(it) }
            onPayload("{}")
        }
    }

    /** Parameters for [setTimeout]. */
    @Serializable
    data class SetTimeoutProps(val milliseconds: Long? = null)

    /** Cancels any still-pending [setTimeout] callbacks so they can no longer fire. */
    override fun close() {
        /**
         * The scope is never recreated, so this instance should not be used for new timers after
         * close.
         */
        coroutineScope.cancel("SetTimeout closed")
    }
}
