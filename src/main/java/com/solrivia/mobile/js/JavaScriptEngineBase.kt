/*
 * An abstract engine base that exchanges messages with a JavaScript runtime on its own background
 * coroutine scope. readBridgeMessages starts a single pump that repeatedly evaluates the
 * JavaScript pull call, parses the returned JSON array and hands each message to
 * JavaScriptModules, whose callbacks evaluate results back into JavaScript. The class also loads
 * the main script with a subclass fallback, decodes bundle info and status JSON, and passes cache
 * reads and writes through to jsBundleSource. Failures go through logCritical, which sends events
 * asynchronously on the same scope, so close() stops both the pump and any pending log sends.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.SyncLock
import com.solrivia.mobile.logger.ErrorCode
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinSdkEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

public abstract class JavaScriptEngineBase(
  private val javaScriptModules: JavaScriptModules,
  internal val jsBundleSource: JSBundleSource,
  private val logService: LogService,
  private val logContextProvider: () -> LogContext = { LogContext() },
  public val localBundle: Boolean = BuildKonfig.JS_ENV == "local",
): JavaScriptEngine {
  public constructor(
    javaScriptModules: JavaScriptModules,
    jsBundleSource: JSBundleSource,
    logService: LogService,
    logContextProvider: () -> LogContext,
  ) : this(javaScriptModules, jsBundleSource, logService, logContextProvider, BuildKonfig.JS_ENV == "local")

  // SupervisorJob keeps one failed child, such as a log send, from cancelling the scope and with
  // it the pump.
  private val coroutineScope = CoroutineScope(
    Dispatchers.Default + CoroutineName("SolriviaJsEngineBase") + SupervisorJob()
  )

  /** Ensures a single active bridge pump coroutine. */
  private var bridgePumpActive = false

  /** Protects bridgePumpActive from concurrent access. */
  private val pumpLock = SyncLock()

  /** Delay before pulling messages again after a failed or non-JSON read. */
  protected open val bridgeRetryDelayMs: Long = 1000L

  /**
   * Every engine fallback must return "javascript" as a String result, with correct Info object.
   */
  public abstract suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info>

  // Each step has its own try so that a failure while closing modules still cancels the scope.
  public override fun close() {
    try {
      javaScriptModules.close()
    } catch (e: Throwable) {
      e.printStackTrace()
    }
    try {
      coroutineScope.cancel()
    } catch (e: Throwable) {
      e.printStackTrace()
    }
  }

  // Fire-and-forget: it returns at once, so non-suspending callers like getInfo can report errors.
  protected fun logCritical(eventName: String, error: String?) {
    coroutineScope.launch {
      val event = kotlinSdkEvent(
        eventName,
        error,
        logContextProvider(),
        ErrorCode.ENGINE,
      )
      logService.send(event)
    }
  }

  public fun readBridgeMessages() {
    // The check and the set happen under one lock, so concurrent calls start at most one pump and
    // the others return immediately.
    val shouldStart = pumpLock.withLock {
      if (bridgePumpActive) {
        false
      } else {
        bridgePumpActive = true
        true
      }
    }
    if (!shouldStart) return
    coroutineScope.launch {
      try {
        pumpLoop()
      } finally {
        // Cleared in finally, so after the loop stops by break, exception or cancellation, a later
        // readBridgeMessages call can start a new pump.
        pumpLock.withLock { bridgePumpActive = false }
      }
    }
  }

  @Suppress("LongMethod", "CyclomaticComplexMethod")
  private suspend fun pumpLoop() {
    var running = true
    // The loop ends on scope cancellation or on a break; after a break, nothing pulls again until
    // readBridgeMessages is called again.
    while (coroutineScope.isActive) {
      var messagesJson: String? = null
      try {
        when (val evaluationResult = evaluateJavaScript("javaScriptEngineBridge.pullMessages();")) {
          is JavaScriptEngine.EvaluateSuccess -> {
            messagesJson = evaluationResult.result
          }

          is JavaScriptEngine.EvaluateFailure -> {
            // Setting running to false makes callbacks that fire after the loop stops skip
            // evaluation.
            running = false
            break
          }
        }

        // This text is what a pulled Promise stringifies to, so the loop stops instead of
        // retrying.
        if (messagesJson == "[object Promise]") {
          // Promise-return unsupported.
          logCritical(
            eventName = "engine-base-bridge-non-json",
            error = "promise-return unsupported: $messagesJson",
          )
          running = false
          break
        }

        // For example, [{"id":7,"method":"m","props":{}}] dispatches method "m" with id 7; null or
        // non-array text falls to the else branch, which logs and waits bridgeRetryDelayMs.
        if (messagesJson?.startsWith("[") == true) {
          // Json string containing an array of messages.

          val messagesList = defaultJson.parseToJsonElement(messagesJson).jsonArray
          // Each message has its own catch, so one malformed message does not drop the rest of the
          // batch.
          for (message in messagesList) {
            try {
              with(message.jsonObject) {
                // A missing or non-numeric id becomes null and is interpolated as the literal null
                // in callResult.
                val messageId: Long? = this["id"]?.jsonPrimitive?.longOrNull
                val method: String? = this["method"]?.jsonPrimitive?.contentOrNull
                val props: JsonElement? = this["props"]

                javaScriptModules.callMethod(
                  method,
                  props,
                  { result: String ->
                    // Do not evaluate javascript if execution has stopped.
                    if (running) {
                      // result is spliced in as a raw JavaScript expression, so it must already be
                      // a valid literal such as JSON.
                      evaluateJavaScript("javaScriptEngineBridge.callResult({messageId:$messageId,payload:$result});")
                    }
                  },
                  { result: String ->
                    // Do not evaluate javascript if execution has stopped.
                    if (running) {
                      // Accept raw JavaScript to execute on the JavaScript Engine side.
                      evaluateJavaScript(result)
                    }
                  },
                )
              }
            } catch (e: CancellationException) {
              // Cancellation is rethrown so that cancelling the scope ends the loop instead of
              // being logged as a dispatch failure.
              throw e
            } catch (e: Throwable) {
              logCritical(
                eventName = "engine-base-read-bridge-failed",
                error = "message dispatch: ${e.message}\n\nmessage: $message",
              )
            }
          }
        } else {
          logCritical(
            eventName = "engine-base-bridge-non-json",
            error = messagesJson,
          )
          delay(bridgeRetryDelayMs)
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        // There was an error while reading bridge messages.
        logCritical(
          eventName = "engine-base-read-bridge-failed",
          error = e.message + "\n\nmessagesJson: $messagesJson",
        )
        // This catches parse errors of the array and other read errors; the delay keeps a
        // persistent failure from spinning the loop.
        delay(bridgeRetryDelayMs)
      }
    }
  }

  // Any result other than Success, whatever its reason, goes to the subclass fallback.
  public suspend fun loadMainScript(currentVersion: String?): Pair<String, JSBundleSource.Info> {
    val jsResult = jsBundleSource.load(currentVersion)
    return when (jsResult) {
      is JSBundleSource.Result.Success -> {
        jsResult.bundle to jsResult.info
      }

      else -> {
        mainScriptFallback()
      }
    }
  }

  // Never throws: malformed JSON is logged and a default Info is returned.
  public fun getInfo(infoJson: String): JSBundleSource.Info {
    return try {
      defaultJson.decodeFromString<JSBundleSource.Info>(infoJson)
    } catch (e: Throwable) {
      logCritical("engine-base-get-info-failed", e.message)
      JSBundleSource.Info()
    }
  }

  // Null input returns null without logging; only malformed JSON is logged.
  public fun getBundleStatus(statusJson: String?): JavaScriptEngine.Status? {
    return try {
      statusJson?.let {
        defaultJson.decodeFromString<JavaScriptEngine.Status?>(statusJson)
      }
    } catch (e: Throwable) {
      e.printStackTrace()
      logCritical("engine-base-bundle-status-failed", e.message)
      null
    }
  }

  public fun saveBundleToCache(bundle: String, info: JSBundleSource.Info) {
    jsBundleSource.saveBundleToCache(bundle, info)
  }

  // Both bundle and info must be cached; if either is missing the result is null.
  public suspend fun getBundleFromCache(): Pair<String, JSBundleSource.Info>? {
    val bundle = jsBundleSource.getBundleFromCache()
    val info = jsBundleSource.getInfoFromCache()
    return if (bundle != null && info != null) {
      bundle to info
    } else {
      null
    }
  }
}
