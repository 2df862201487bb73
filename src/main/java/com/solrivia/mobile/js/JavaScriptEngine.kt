/*
 * Contract for a script engine: optional start, evaluateJavaScript returning a success or failure
 * string, then close; Status and MinSdk are serializable records whose fields are all optional.
 */
package com.solrivia.mobile.js

import kotlinx.serialization.Serializable

interface JavaScriptEngine {

    @Serializable
    data class MinSdk(
        val android: String? = null,
        val ios: String? = null,
    )

    @Serializable
    data class Status (
        val loaded: Boolean? = null,
        val version: String? = null,
        val minSdkVersion: MinSdk? = null
    )


    /**
     * These defaults mean an engine that needs no setup overrides neither member.
     */
    val isStarted: Boolean get() = true
    suspend fun start() {}
    suspend fun evaluateJavaScript(script: String): EvaluateResult

    fun close()

    sealed class EvaluateResult
    data class EvaluateSuccess(val result: String) : EvaluateResult()
    data class EvaluateFailure(val error: String) : EvaluateResult()
}
