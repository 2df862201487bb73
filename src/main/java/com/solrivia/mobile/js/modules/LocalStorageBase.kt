/*
 * Bridges JSON props from JS to the subclass's suspend key-value storage, running each request on
 * one shared IO coroutine scope and replying through onPayload with a JS object literal string.
 * Close cancels that scope, along with any work still running in it.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

abstract class LocalStorageBase : LocalStorage, ClosableModule {
    /**
     * SupervisorJob keeps one failed request from cancelling the others in this scope.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO +
            CoroutineName("SolriviaLocalStorage") +
            SupervisorJob()
    )

    /**
     * Input params serialized JS object.
     */
    @Serializable
    data class Props(val key: String? = "", val value: String? = "")

    abstract suspend fun setItem(key: String, value: String?)

    abstract suspend fun getItem(key: String): String?

    override fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit) =
        bridgeLaunch(coroutineScope, onPayload) {
            // Absent fields take the defaults, so {"key":"a"} stores "" under "a". Null props or a
            // null key skip the write, yet "{}" is still sent.
            props?.let { defaultJson.decodeFromJsonElement<Props?>(it) }?.let {
                if (it.key != null) {
                    setItem(it.key, it.value)
                }
            }
            onPayload("{}")
        }

    override fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit) =
        bridgeLaunch(coroutineScope, onPayload) {
            // Missing props or key leave value null, answered as null.
            val value = props?.let { defaultJson.decodeFromJsonElement<Props?>(it) }?.key?.let {
                getItem(it)
            }
            if (value != null) {
                // The value is placed inside a backtick template literal after passing through
                // escapeForJs.
                onPayload("{ value: `${escapeForJs(value)}` }")
            } else {
                onPayload("{ value: null }")
            }
        }

    override fun close() {
        coroutineScope.cancel("LocalStorage closed")
    }
}
