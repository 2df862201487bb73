/*
 * Declares get and set for an in-memory cache, each taking JSON props that may be null and
 * answering through a callback.
 */
package com.solrivia.mobile.js.modules

import kotlinx.serialization.json.JsonElement

interface InAppMemoryCache {
    fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
    fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
}
