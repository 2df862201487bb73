/*
 * Connects script calls to an AdDialog and runs each call as a coroutine on the main dispatcher.
 * Each entry point decodes its optional JSON props with defaultJson, calls the dialog, and answers
 * through onPayload. A success answer is "{}"; a failure answer is an object literal holding an
 * escaped error string. Dialog events reach page script as adDialog.fire… calls, each launched
 * through evaluateJavaScript in the same scope. close cancels that scope, so pending or later
 * event forwards stop.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.interstitialads.AdDialog
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

class DefaultAdDialog(
    private val adDialog: AdDialog,
) : AdDialogModule, ClosableModule {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other calls. The
     * handler only prints failures that nothing else catches.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() +
            CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
            }
    )

    override fun load(
        props: JsonElement?,
        onPayload: (suspend (String) -> Unit),
        evaluateJavaScript: (suspend (String) -> Unit),
    ) = coroutineScope.bridgeLaunch(onPayload) {
        // Decode errors are printed and turned into null, so malformed props follow the same error
        // path as missing props.
        val loadProps = runCatching {
            props?.let { defaultJson.decodeFromJsonElement<AdDialog.LoadProps?>(it) }
        }.onFailure { it.printStackTrace() }.getOrNull()
        if (loadProps == null) {
            onPayload("{ error: 'AdDialog.load: props is empty or invalid' }")
            return@bridgeLaunch
        }

        when (val result = adDialog.load(
            loadProps = loadProps,
            events = AdDialog.Events(
                onClick = { scene, button ->
                    coroutineScope.launch {
                        evaluateJavaScript("adDialog.fireClick($scene, $button)")
                    }
                },
                onWebViewClick = { scene, url ->
                    coroutineScope.launch {
                        // A null url is sent as the JS literal null; any other url goes escaped
                        // inside a backtick string.
                        evaluateJavaScript("adDialog.fireWebViewClick($scene, ${url?.let { "`${it.escapeForJs()}`" } ?: "null"})")
                    }
                },
                onError = { scene, error ->
                    coroutineScope.launch {
                        evaluateJavaScript("adDialog.fireWebViewError($scene, ${error?.let { "`${it.escapeForJs()}`" } ?: "null"})")
                    }
                }
            )
        )) {
            AdDialog.LoadSuccess -> onPayload("{}")
            is AdDialog.LoadFailure -> onPayload("{ error: `${result.error.escapeForJs()}` }")
        }
    }

    override fun show(
        props: JsonElement?,
        onPayload: (suspend (String) -> Unit),
        evaluateJavaScript: (suspend (String) -> Unit)
    ) = coroutineScope.bridgeLaunch(onPayload) {
        // Unlike load, decode errors here are not caught locally. Missing props fall back to a
        // default ShowProps.
        val showProps = props?.let { defaultJson.decodeFromJsonElement<AdDialog.ShowProps?>(it) }

        adDialog.show(
            props = showProps ?: AdDialog.ShowProps(),
            events = AdDialog.ShowEvents(
                onDialogClose = { coroutineScope.launch { evaluateJavaScript("adDialog.fireDialogClose()") } },
                onDisplayed = { coroutineScope.launch { onPayload("{}") } },
                onError = { message -> coroutineScope.launch {onPayload("{ error: `${message.escapeForJs()}` }") } },
            )
        )
    }

    override fun switchScene(
        props: JsonElement?,
        onPayload: (suspend (String) -> Unit)
    ) = coroutineScope.bridgeLaunch(onPayload) {
        val switchProps = props?.let { defaultJson.decodeFromJsonElement<AdViewController.SwitchProps?>(it) }
        // When no scene is given, the switch is skipped but the call still answers "{}".
        switchProps?.scene?.let { adDialog.switchScene(it) }
        onPayload("{}")
    }

    override fun dismiss(
        onPayload: (suspend (String) -> Unit)
    ) = coroutineScope.bridgeLaunch(onPayload) { adDialog.dismiss(); onPayload("{}") }

    override fun close() = coroutineScope.cancel("AdDialog closed")
}
