/*
 * Keeps a process-wide, in-memory map from string keys to string values for the JavaScript bridge,
 * which is lost when the process ends. Both calls decode optional Props from JSON and do their
 * work on an IO coroutine scope. Each call answers through onPayload with a JavaScript object
 * literal.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

internal object InAppMemoryCacheCommon: InAppMemoryCache {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later bridge call.
     */
    private val coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + CoroutineName("SolriviaInAppMemoryCache") + SupervisorJob())

    @Serializable
    data class Props(
        val key: String? = null,
        val value: String? = null
    )

    // Bridge calls run on IO threads at once, so the map must be safe for concurrent use.
    private val cache = ConcurrentHashMap<String, String>()

    override fun setItem(props: JsonElement?, onPayload: suspend (module: String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val props = props?.let { jsonElement ->
                defaultJson.decodeFromJsonElement(Props.serializer().nullable, jsonElement)
            }

            // A present key with a null value deletes that entry, so {key:"a"} removes "a". Null
            // props or a null key changes nothing, yet "{}" is still sent.
            props?.key?.let { key ->
                if (props.value != null) {
                    cache[key] = props.value
                } else {
                    cache.remove(key)
                }
            }

            onPayload("{}")
        }
    }

    override fun getItem(props: JsonElement?, onPayload: suspend (module: String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val p = props?.let { jsonElement ->
                defaultJson.decodeFromJsonElement(Props.serializer().nullable, jsonElement)
            }

            // A null props or null key answers the same as a missing entry.
            if (p?.key != null) {
                val resolved = cache[p.key]

                if (resolved != null) {
                    // The stored string is written between backticks after escaping, so the
                    // callback receives it as a JavaScript template-literal string.
                    onPayload("{ value: `${resolved.escapeForJs()}` }")
                } else {
                    onPayload("{ value: null }")
                }
            } else {
                onPayload("{ value: null }")
            }
        }
    }
}
