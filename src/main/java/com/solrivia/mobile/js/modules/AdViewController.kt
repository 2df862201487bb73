/*
 * Exposes scene switching and dismissal to bridge calls and forwards them to callbacks set by the
 * host. Both calls run on the main dispatcher, immediately when already on it, and answer with an
 * empty JSON object. If a callback is unset, the call still replies.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

class AdViewController {
    /**
     * Receives the decoded scene number, for example 2 for {"scene":2}.
     */
    var onSwitch: ((Int) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    @Serializable
    data class SwitchProps(
        val scene: Int? = null
    )

    suspend fun switchScene(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit
    ) = withContext(Dispatchers.Main.immediate) {
        bridgeGuard(onPayload) {
            props?.let {
                // A JSON null or a missing "scene" key gives no scene, so onSwitch is not called.
                val decoded = defaultJson.decodeFromJsonElement<SwitchProps?>(props)
                // Only a scene that is present switches
                decoded?.scene?.let { scene -> onSwitch?.invoke(scene) }
            }
            // Sent even when props is null or has no scene.
            onPayload("{}")
        }
    }

    suspend fun dismiss(
        onPayload: suspend (payload: String) -> Unit
    ) = withContext(Dispatchers.Main.immediate) {
        // Runs before the reply, so the host reacts before the caller gets "{}".
        onDismiss?.invoke()
        onPayload("{}")
    }
}
