/*
 * Declares the ad dialog actions: load, show, dismiss and scene switching. Each action returns a
 * Job and passes its result string to onPayload, and load and show also get a callback for running
 * JavaScript.
 */
package com.solrivia.mobile.js.modules

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

interface AdDialogModule {
    fun load(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    ): Job

    fun show(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    ): Job

    fun dismiss(onPayload: suspend (payload: String) -> Unit): Job

    fun switchScene(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit
    ): Job

}
