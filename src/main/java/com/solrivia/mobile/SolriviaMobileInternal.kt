package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.logger.LogSource

import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SolriviaMobileInternal(
    private val initialization: Initialization,
    private val paramsHolder: InitParamsHolder,
    private val javaScriptEngine: JavaScriptEngine,
) {

    public companion object {
        private var _instance: SolriviaMobileInternal? = null
        fun getInstance() = _instance
        fun getVERSION(): String = SDK_VERSION
    }

    private var _isInitialized = false
    val isInitialized: Boolean
        get() = _isInitialized

    private var initDeferred: CompletableDeferred<Unit>? = null

    // Dedicated scope for fire-and-forget sendEvent() calls. SupervisorJob means
    // one failed call doesn't cancel its siblings.
    private val eventScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() +
            object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    exception.printStackTrace()
                }
            }
    )

    suspend fun init(initParams: InitParams): InitResult = withContext(Dispatchers.Main) {
        _instance = this@SolriviaMobileInternal
        // An init still running is waited for, so the deferred its callers wait on is the one
        // completed, and the shell runs once.
        while (initDeferred?.isActive == true) initDeferred?.join()
        // A repeat call after success registers this object as the instance but skips the shell,
        // so a second set of params is ignored. After a failure the flag is still false, so init
        // runs again.
        if (isInitialized) return@withContext InitSuccess
        paramsHolder.params = initParams
        // Created before the shell runs so that getFlag and getBidToken called during init wait
        // for the outcome instead of failing with "not initialized".
        initDeferred = CompletableDeferred()
        // Only the key and plugin name are passed to the shell; the full
        // params stay in paramsHolder.
        val shellParams = Initialization.InitParams(
            initParams.key,
            paramsHolder.sdkPlugin.pluginName,
        )
        val result = initialization.init(shellParams)
        when (result) {
            Initialization.Result.Success -> {
                _isInitialized = true
                SharedHttpClients.warmUp("ortb", "https://ortb.adserver.example/")
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`sdk-init`, undefined, undefined, undefined, ${solriviaNowMs()})"
                )
                initDeferred?.complete(Unit)
                InitSuccess
            }

            is Initialization.Result.Failure -> {
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`sdk-init`, 1, `${escapeForJs(result.error)}`, undefined, ${solriviaNowMs()})"
                )
                // Waiters in awaitInit get this IllegalStateException, so getFlag and getBidToken
                // return their empty value after a failed init as well.
                initDeferred?.completeExceptionally(
                    IllegalStateException("Acme SDK init failed: ${result.error}")
                )
                InitFailure(result.error)
            }
        }
    }

    /**
     * Allows callers to update privacy parameters after init
     */
    fun setPrivacyParams(params: PrivacyParams?) {
        val current = paramsHolder.params
        if (current == null) {
            println("Acme: setPrivacyParams called before init(); pass privacyParams via InitParams instead")
            return
        }
        // Replaces the whole privacy object; nothing is merged with the previous value.
        paramsHolder.params = current.copy(privacyParams = params)
    }

    /**
     * Allows callers to update custom properties after init
     */
    fun setCustomProps(props: Map<String, String>?) {
        val current = paramsHolder.params
        if (current == null) {
            println("Acme: setCustomProps called before init(); pass customProps via InitParams instead")
            return
        }
        // The map replaces the previous custom props as a whole.
        paramsHolder.params = current.copy(customProps = props)
    }

    /**
     * Reads a flag value through the in-WebView flags service.
     */
    suspend fun getFlag(key: String): String? {
        return try {
            // Throws IllegalStateException when init() was never called or has failed. Both cases
            // end in the null branch below.
            awaitInit()
            // Encode the key with kotlinx.serialization so exotic keys
            // can't break the JS string literal.
            val keyJson = defaultJson.encodeToString(String.serializer(), key)
            // When the flags service is missing, the script yields "null" rather than failing,
            // which decodes to a null flag.
            val script = "(function(){ var s = typeof solriviaFlagsService !== 'undefined' ? solriviaFlagsService : null; if (!s || typeof s.get !== 'function') return JSON.stringify(null); return JSON.stringify(s.get($keyJson)); })()"
            when (val raw = javaScriptEngine.evaluateJavaScript(script)) {
                is JavaScriptEngine.EvaluateSuccess -> defaultJson.decodeFromString<String?>(raw.result)
                is JavaScriptEngine.EvaluateFailure -> null
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation, including a cancelled init deferred, is not
            // swallowed by the Throwable catch.
            throw e
        } catch (e: IllegalStateException) {
            // awaitInit threw because init was never called.
            null
        } catch (e: Throwable) {
            // Any unexpected throwable in the JS round-trip.
            e.printStackTrace()
            null
        }
    }

    /**
     * Generates a bid token through the in-WebView bidTokenService. Returns
     * `""` on failure.
     */
    suspend fun getBidToken(params: BidTokenParams): String {
        return try {
            awaitInit()
            // Serialize with kotlinx.serialization, then escape the whole payload
            // as a JS template literal so nothing in it can escape the string
            // literal and execute as script.
            val paramsLiteral = escapeForJs(defaultJson.encodeToString(BidTokenParams.serializer(), params))
            val script = "bidTokenService.get(`$paramsLiteral`);"
            when (val raw = javaScriptEngine.evaluateJavaScript(script)) {
                is JavaScriptEngine.EvaluateSuccess -> raw.result
                is JavaScriptEngine.EvaluateFailure -> ""
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // awaitInit threw because init was never called.
            ""
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Forwards analytics events to the in-WebView adService.
     */
    fun sendEvent(eventName: String, params: Map<String, Any?>? = null, source: LogSource = LogSource.JS) {
        // Events sent before init succeeds are dropped, not queued.
        if (!isInitialized) {
            return
        }
        // The timestamp is taken at call time, before the launch, so it reflects when the event
        // was raised rather than when the script ran.
        val nowMs = solriviaNowMs()
        val safeEvent = escapeForJs(eventName)
        // Arguments are (name, code, message, extras, now, source); a custom
        // event passes only the name, the extras and the source.
        //
        // `params` is serialized as a JSON object of string values, then escaped
        // as a JS template literal (backslashes + backticks) so it can't escape
        // the string and execute as script.
        val options = if (params.isNullOrEmpty()) {
            "null"
        } else {
            // Every value goes through toString, so mapOf("n" to 3, "ok" to true) is sent as
            // {"n":"3","ok":"true"}.
            val jsonObject = JsonObject(params.mapValues { (_, value) -> JsonPrimitive(value.toString()) })
            "`${escapeForJs(jsonObject.toString())}`"
        }
        // Returns immediately; the script runs later on the main thread.
        eventScope.launch {
            try {
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`$safeEvent`, undefined, null, $options, $nowMs, `${source.wire}`)"
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Fire-and-forget — analytics-side failures must not propagate to the host app.
            }
        }
    }

    /** Suspends until init completes; throws if init() was never called. */
    @Throws(IllegalStateException::class)
    suspend fun awaitInit() {
        val deferred = initDeferred
            ?: throw IllegalStateException("Acme SDK not initialized")
        deferred.await()
    }

    fun onDestroy() {
        // Callers suspended in awaitInit receive a CancellationException.
        initDeferred?.cancel()
        // Later awaitInit calls throw IllegalStateException, so flag and token reads return their
        // empty values.
        initDeferred = null
        // A failing close must not stop the instance from being unregistered.
        runCatching {
            javaScriptEngine.close()
        }
        // Only clears the registration if it still points here, so a newer instance stays
        // registered.
        if (_instance === this) _instance = null
    }
}
