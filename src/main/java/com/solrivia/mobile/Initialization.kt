/*
 * Starts a JavaScript engine and has its script context initialize with JSON-encoded parameters,
 * then reduces the outcome to success or failure. init escapes the encoded InitParams into a
 * template-literal call to initContext.init and decodes the reply into InitResult. A reply error,
 * an engine evaluation failure or a thrown exception becomes Result.Failure, while cancellation is
 * rethrown.
 */
package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/**
 * @suppress
 */
public class Initialization(
    private val javaScriptEngine: JavaScriptEngine
) {

    public sealed class Result {

        public object Success: Result()

        public data class Failure(
            public val error: String
        ): Result()

    }

    public suspend fun init(params: InitParams): Result {
        runCatching {
            javaScriptEngine.start()

            val initResult = javaScriptEngine.evaluateJavaScript(
                "initContext.init(`${defaultJson.encodeToString(InitParams.serializer(), params).escapeForJs()}`);"
            )

            // Both branches yield an InitResult, so one error check below handles an undecodable
            // reply and an engine failure the same way.
            val result = when (initResult) {
                is JavaScriptEngine.EvaluateSuccess -> runCatching {
                    defaultJson.decodeFromString(
                        InitResult.serializer(),
                        initResult.result
                    )
                }.getOrElse {
                    it.printStackTrace()
                    InitResult(error = it.message ?: "unknown init error")
                }
                is JavaScriptEngine.EvaluateFailure -> InitResult(error = initResult.error)
            }

            // A reply of {} decodes with error defaulting to null and gives Success.
            return if (result.error != null) {
                Result.Failure(error = result.error)
            } else {
                Result.Success
            }
        }.getOrElse {
            // Rethrown so coroutine cancellation is not reported as an init failure.
            if (it is CancellationException) throw it
            it.printStackTrace()
            return Result.Failure(error = it.message ?: "init error")
        }
    }

    @Serializable
    public data class InitParams(
        public val key: String,
        public val sdkPlugin: String,
        public val extra: Map<String, Comparable<*>>? = emptyMap()
    )

    @Serializable
    internal data class InitResult(
        val error: String? = null
    )

}
