/*
 * Fallback engine that runs nothing: every evaluation reports success with an empty JSON object,
 * and close does nothing.
 */
package com.solrivia.mobile.js

@Suppress("unused")
internal class UnsupportedJavaScriptEngine: JavaScriptEngine {
    override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult =
        JavaScriptEngine.EvaluateSuccess("{}")

    override fun close() = Unit
}
