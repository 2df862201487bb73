/*
 * Carries commands between a web view's JavaScript and native code. JavaScript calls sendCommand,
 * which decodes the props into a Command, publishes it on the commands flow, and then answers
 * "{}". Native code calls subscribe to store a script evaluator. receiveCommand then uses that
 * evaluator to call webViewChannel.receiveCommand with backtick-quoted, escaped strings. The work
 * runs in one IO scope with a supervisor job, so one failed launch leaves the others running.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

class DefaultWebViewChannel : WebViewChannel, ClosableModule {
	private val coroutineScope = CoroutineScope(
		Dispatchers.IO +
			CoroutineName("SolriviaWebViewChannel") +
			SupervisorJob() +
			CoroutineExceptionHandler { _, exception ->
				exception.printStackTrace()
			}
	)
	
	// <JS WebView Scope
	private var evaluateJavaScript: (suspend (script: String) -> Unit)? = null
	
	fun sendCommand(
		props: JsonElement?,
		onPayload: suspend (callbackValue: String) -> Unit,
	) = coroutineScope.bridgeLaunch(onPayload) {
		// Null props, or props that decode to null, publish nothing, but the caller still gets
		// "{}".
		val command = props?.let {
			defaultJson.decodeFromJsonElement<WebViewChannel.Command?>(it)
		}
		
		if (command != null) {
			_commands.emit(command)
		}
		
		onPayload("{}")
	}

	// JS WebView Scope>
	// <Native Scope
	fun subscribe(
		onPayload: suspend (callbackValue: String) -> Unit,
		evaluateJavaScript: suspend (script: String) -> Unit,
	) = coroutineScope.launch {
		this@DefaultWebViewChannel.evaluateJavaScript = evaluateJavaScript
		onPayload("{}")
	}
	
	/**
	 * With no replay, commands emitted while nobody collects are dropped. The 64 extra slots let
	 * emit return at once while collectors lag.
	 */
	private val _commands = MutableSharedFlow<WebViewChannel.Command>(extraBufferCapacity = 64)
	override val commands = _commands.asSharedFlow()
	
	override fun receiveCommand(command: WebViewChannel.Command) {
		coroutineScope.launch {
			// Before subscribe or after close the evaluator is null, so the command is silently
			// skipped.
			evaluateJavaScript?.invoke(
				"webViewChannel.receiveCommand(" +
					"${command.action?.let { "`${it.escapeForJs()}`" } ?: "null"}, " +
					"${command.payload?.let { "`${it.escapeForJs()}`" } ?: "null"}" +
					");"
			)
		}
	}
	// Native Scope>
	
	override fun close() {
		evaluateJavaScript = null
		// After cancel the scope takes no new work, so a closed channel cannot be reused.
		coroutineScope.cancel("WebViewChannel closed")
	}
}
