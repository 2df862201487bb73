package com.solrivia.mobile.js.modules

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

/**
 * Both methods return nothing, so results reach JS only by calling onPayload, which may suspend.
 */
interface LocalStorage {
    /**
     * @param props type: Props, decode with Json
     * @param onPayload JS executable function which call JS callback
     */
    fun setItem(props: JsonElement?, onPayload: suspend (module: String) -> Unit): Job

    /**
     * @param props type: Props
     * @param onPayload JS executable function which call JS callback
     */
    fun getItem(props: JsonElement?, onPayload: suspend (module: String) -> Unit): Job
}
