package com.solrivia.mobile.js.modules

import kotlinx.serialization.json.JsonElement

/**
 * A js interface for application-related operations.
 */
public interface Application {
    /**
     * Opens the URL described by [props].
     *
     * @param props Configuration with the url to open
     * @param onPayload Callback invoked with the result payload
     */
    public suspend fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit)
}
