package com.solrivia.mobile.js.modules

import kotlinx.serialization.json.JsonElement

interface AdDialogModule {
    fun load(
        props: JsonElement,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    )

    fun show(
        props: JsonElement,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    )

    fun dismiss(onPayload: suspend (payload: String) -> Unit)

    fun switchScene(
        props: JsonElement,
        onPayload: suspend (payload: String) -> Unit
    )

}
