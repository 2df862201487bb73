package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Base implementation for [Application] that handles opening a URL
 * by parsing the request payload and delegating to the platform-specific [openUrl].
 */
abstract class ApplicationBase : Application {

    @Serializable
    data class OpenUrlProps(val url: String? = null)

    override suspend fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        /**
         * Main.immediate runs the platform openUrl on the main thread, with no redispatch when the
         * caller is already there.
         */
        withContext(Dispatchers.Main.immediate) {
            bridgeGuard(onPayload) {
                props?.let {
                    val p = defaultJson.decodeFromJsonElement<OpenUrlProps?>(it)
                    p?.url?.let { url -> openUrl(url) }
                }
                // Sent even when props or url is null; a decode or open failure replies with an
                // error instead.
                onPayload("{}")
            }
        }
    }

    /** Opens the given [url]. */
    abstract fun openUrl(url: String)
}
