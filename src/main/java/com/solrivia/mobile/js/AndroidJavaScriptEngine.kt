/*
 * Runs JavaScript in an androidx JavaScriptSandbox isolate, with bootstrap and evaluation running
 * on one dedicated thread per engine. start() lets concurrent callers share a single bootstrap.
 * The bootstrap connects the process-wide sandbox held in the companion object, creates an
 * isolate, runs a bundle and, once the bundle reports loaded, starts bridge reading and publishes
 * jsIsolate. evaluateJavaScript starts the engine on demand and runs the script. If the isolate is
 * dead or missing, it closes the isolate, drops the shared sandbox when it is still the one in
 * use, restarts and retries once. close() acts only on its first call and cancels queued work
 * before releasing the isolate and the thread.
 */
package com.solrivia.mobile.js

import android.content.Context
import android.util.Log
import androidx.javascriptengine.EvaluationFailedException
import androidx.javascriptengine.EvaluationResultSizeLimitExceededException
import androidx.javascriptengine.JavaScriptConsoleCallback.ConsoleMessage
import androidx.javascriptengine.JavaScriptException
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import com.solrivia.mobile.IS_DEBUG
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidJavaScriptEngine(
    private val context: Context,
    javaScriptModules: JavaScriptModules,
    jsBundleSource: JSBundleSource,
    private val logService: LogService,
    logContextProvider: () -> LogContext = { LogContext() }
) : JavaScriptEngineBase(javaScriptModules, jsBundleSource, logService, logContextProvider) {
    // The id comes from a counter shared by every engine, so the first engine gets 1 and its
    // thread is named "SolriviaJsEngine-1".
    private val engineId = engineIdCounter.incrementAndGet()
    private val singleThreadExecutor =
        Executors.newSingleThreadExecutor { r -> Thread(r, "$THREAD_NAME_PREFIX-$engineId") }
    private val singleThreadDispatcher = singleThreadExecutor.asCoroutineDispatcher()

    // With SupervisorJob, a failed bootstrap or termination job does not cancel the scope, so
    // later starts can still use it. Only close() cancels it.
    val singleThreadScope =
        CoroutineScope(singleThreadDispatcher + CoroutineName("$THREAD_NAME_PREFIX-$engineId") + SupervisorJob())
    private val isClosed = AtomicBoolean(false)

    // This is the sandbox the published isolate came from. Comparing against it keeps a restart
    // from closing a sandbox that another engine has already replaced.
    @Volatile
    private var currentSandbox: JavaScriptSandbox? = null

    @Volatile
    internal var jsIsolate: JavaScriptIsolate? = null

    // Reads bundle.js and info.json from the app assets. A missing asset or an info.json that does
    // not decode throws out of bootstrap.
    private fun getBundleFromAssets(): Pair<String, JSBundleSource.Info> {
        val js = context.assets.open("bundle.js").bufferedReader().use { it.readText() }
        val json = context.assets.open("info.json").bufferedReader().use { it.readText() }
        val info = defaultJson.decodeFromString(JSBundleSource.Info.serializer(), json)
        return js to info
    }

    // Returns the cached bundle when getBundleFromCache returns one, and otherwise the one in the
    // assets.
    override suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info> {
        return getBundleFromCache() ?: getBundleFromAssets()
    }

    override val isStarted: Boolean
        get() = jsIsolate != null

    // startLock guards every read and write of startDeferred.
    internal val startLock = Any()
    internal var startDeferred: Deferred<Unit>? = null

    override suspend fun start() {
        if (isClosed.get() || jsIsolate != null) return
        try {
            // Concurrent callers share one bootstrap through startDeferred instead of each
            // creating an isolate. A finished one, failed or with its isolate since closed, is
            // replaced by a new bootstrap.
            val d = synchronized(startLock) {
                startDeferred?.takeIf { it.isActive } ?: singleThreadScope.async {
                    bootstrap()
                }.also { startDeferred = it }
            }
            // await rethrows whatever bootstrap threw, so callers see the failure. A cancelled
            // bootstrap is swallowed below and leaves jsIsolate null.
            d.await()
        } catch (_: CancellationException) {
            // cancelled start is ignored
        }
    }

    // The sandbox is created under sandboxMutex, so engines starting at once connect only one
    // shared instance. An isolate becomes visible only through finishBootstrap, after its bundle
    // reports loaded.
    internal suspend fun bootstrap() {
        sandboxMutex.withLock {
            if (jsSandbox == null) {
                jsSandbox = JavaScriptSandbox.createConnectedInstanceAsync(context).await()
            }
        }

        var isolate = createIsolate()
        if (!localBundle) {
            val fallback = mainScriptFallback()
            // A fallback with no version is passed on as "0".
            val (js, info) = loadMainScript(fallback.second.version ?: "0")

            val status = execMainScript(isolate, js)
            if (status?.loaded == true) {
                // The downloaded bundle is cached only after it has loaded successfully.
                saveBundleToCache(js, info)
                finishBootstrap(isolate)
            } else {
                // The failed isolate is discarded so that the fallback script runs in a new
                // isolate.
                isolate?.close()
                isolate = createIsolate()
                val js = mainScriptFallback().first
                val status = execMainScript(isolate, js)
                if (status?.loaded == true) {
                    finishBootstrap(isolate)
                } else {
                    logCritical("engine-android-bundle-not-loaded", status.toString())
                    isolate?.close()
                    throw IllegalStateException("js bundle not loaded")
                }
            }
        } else {
            val (js, _) = getBundleFromAssets()
            val status = execMainScript(isolate, js)
            if (status?.loaded == true) {
                finishBootstrap(isolate)
            } else {
                isolate?.close()
                throw IllegalStateException("js bundle not loaded")
            }
        }
    }

    // jsIsolate is assigned last, so isStarted turns true only after bridge reading has begun
    // and currentSandbox is recorded.
    private fun finishBootstrap(isolate: JavaScriptIsolate?) {
        readBridgeMessages()
        currentSandbox = jsSandbox
        jsIsolate = isolate
    }

    // The sandbox is captured when the isolate is created. A later termination therefore discards
    // only that sandbox, never one created since.
    private fun createIsolate(): JavaScriptIsolate? {
        val sandbox = jsSandbox
        return sandbox?.createIsolate()?.apply {
            addOnTerminatedCallback { _ ->
                singleThreadScope.launch {
                    closeIsolate()
                    discardSandboxIfSame(sandbox)
                }
            }

            setConsoleCallback { message ->
                when (message.level) {
                    ConsoleMessage.LEVEL_ERROR -> Log.e("Solrivia:JS", "console.error: ${message.message}")
                    ConsoleMessage.LEVEL_WARNING -> Log.w("Solrivia:JS", "console.warn: ${message.message}")
                    ConsoleMessage.LEVEL_INFO -> Log.i("Solrivia:JS", "console.info: ${message.message}")
                    // Inside this branch the level is always DEBUG, so debug messages are logged
                    // only when IS_DEBUG is set.
                    ConsoleMessage.LEVEL_DEBUG -> if (IS_DEBUG || message.level != ConsoleMessage.LEVEL_DEBUG) {
                        Log.d("Solrivia:JS", "console.debug: ${message.message}")
                    }

                    ConsoleMessage.LEVEL_LOG -> Log.v("Solrivia:JS", "console.log: ${message.message}")
                    else -> Log.v("Solrivia:JS", "console: ${message.message}")
                }
            }
        }
    }

    // Runs the bundle, then evaluates the global expression status and hands the result to
    // getBundleStatus. A null isolate skips both evaluations and passes null.
    private suspend fun execMainScript(isolate: JavaScriptIsolate?, js: String): JavaScriptEngine.Status? {
        val result = isolate?.evaluateJavaScriptAsync(js)?.await()
        println("Solrivia: JS: load bundle $result")
        val status = isolate?.evaluateJavaScriptAsync("status")?.await()
        return getBundleStatus(status)
    }

    // ---- helpers for jsIsolate ----
    private sealed interface Attempt {
        data class Ok(val result: String) : Attempt
        data class Dead(val message: String?) : Attempt
        data class Failed(val message: String?) : Attempt
        object Gone : Attempt
    }

    // Runs on the engine thread. The isolate is read at that moment, so a concurrent closeIsolate
    // yields Gone rather than a null dereference.
    private suspend fun evaluateOnce(script: String): Attempt = singleThreadScope.async {
        val iso = jsIsolate ?: return@async Attempt.Gone
        try {
            Attempt.Ok(iso.evaluateJavaScriptAsync(script).await())
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so it reaches the caller instead of turning into Failed.
            throw ce
        } catch (e: EvaluationFailedException) {
            Attempt.Failed(e.message)
        } catch (e: EvaluationResultSizeLimitExceededException) {
            Attempt.Failed(e.message)
        } catch (e: JavaScriptException) {
            Attempt.Dead(e.message)
        } catch (e: Throwable) {
            Attempt.Failed(e.message)
        }
    }.await()

    // Calling this when the isolate is already null does nothing. Nulling jsIsolate is what lets
    // the next start() bootstrap again.
    internal fun closeIsolate() {
        jsIsolate?.close()
        jsIsolate = null
    }

    // A null argument, or a sandbox that has already been replaced, leaves jsSandbox untouched. A
    // failure while closing is ignored, and the field is cleared either way.
    internal suspend fun discardSandboxIfSame(dead: JavaScriptSandbox?) {
        sandboxMutex.withLock {
            if (dead != null && jsSandbox == dead) {
                runCatching { jsSandbox?.close() }
                jsSandbox = null
            }
        }
    }

    // Never throws. Every path, including a failed start or cancellation, ends in EvaluateSuccess
    // or EvaluateFailure.
    override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult =
        try {
            if (isClosed.get()) return JavaScriptEngine.EvaluateFailure("engine closed")
            if (jsIsolate == null) start()
            if (jsIsolate == null) return JavaScriptEngine.EvaluateFailure("engine not started")

            when (val first = evaluateOnce(script)) {
                is Attempt.Ok -> JavaScriptEngine.EvaluateSuccess(first.result)

                is Attempt.Dead, is Attempt.Gone -> {
                    // Restart isolate (and maybe sandbox) once, then retry once.
                    closeIsolate()
                    discardSandboxIfSame(currentSandbox)  // only if it is still the shared sandbox

                    // closeIsolate left jsIsolate null, and the earlier startDeferred has already
                    // finished, so start() runs a fresh bootstrap here.
                    start()
                    if (jsIsolate == null) return JavaScriptEngine.EvaluateFailure("engine not started")

                    when (val second = evaluateOnce(script)) {
                        is Attempt.Ok -> JavaScriptEngine.EvaluateSuccess(second.result)
                        is Attempt.Failed -> {
                            logCritical("engine-android-evaluate-failed", second.message)
                            // Closing after a failed retry means the next call reloads the bundle
                            // in a new isolate.
                            closeIsolate()
                            JavaScriptEngine.EvaluateFailure(second.message ?: "Exception")
                        }

                        is Attempt.Dead -> {
                            logCritical("engine-android-terminated", second.message)
                            closeIsolate()
                            discardSandboxIfSame(currentSandbox)
                            JavaScriptEngine.EvaluateFailure(second.message ?: "SandboxDeadException")
                        }

                        is Attempt.Gone -> JavaScriptEngine.EvaluateFailure("engine not started")
                    }
                }

                is Attempt.Failed -> {
                    logCritical("engine-android-evaluate-failed", first.message)
                    // A plain evaluation error also closes the isolate, so the next
                    // evaluateJavaScript call bootstraps and reloads the bundle.
                    closeIsolate()
                    JavaScriptEngine.EvaluateFailure(first.message ?: "Exception")
                }
            }
        } catch (_: CancellationException) {
            // A cancellation, such as the scope being cancelled by close(), is reported as the
            // engine being closed.
            JavaScriptEngine.EvaluateFailure("engine closed")
        } catch (e: Exception) {
            // A failed start is reported as a failure rather than thrown.
            JavaScriptEngine.EvaluateFailure(e.message ?: "engine not started")
        }

    override fun close() {
        // compareAndSet makes close() act once, even when several threads call it.
        if (!isClosed.compareAndSet(false, true)) return
        runCatching { super.close() }.onFailure { it.printStackTrace() }
        runCatching { singleThreadScope.cancel("engine closed") }.onFailure { it.printStackTrace() } // drop any queued work
        runCatching { jsIsolate?.close() }.onFailure { it.printStackTrace() }   // close isolate
        jsIsolate = null
        // shutdownNow also interrupts a task that is still running on the engine thread.
        runCatching { singleThreadExecutor.shutdownNow() }.onFailure { it.printStackTrace() }
    }

    companion object {
        const val THREAD_NAME_PREFIX: String = "SolriviaJsEngine"
        private val engineIdCounter = AtomicInteger(0)

        /**
         * This sandbox is shared by every engine in the process. bootstrap creates it lazily, and
         * discardSandboxIfSame clears it after a termination or a dead isolate.
         */
        @Volatile
        private var jsSandbox: JavaScriptSandbox? = null
        /**
         * Serializes creating and discarding the shared sandbox across all engines.
         */
        private val sandboxMutex = Mutex()
    }
}
