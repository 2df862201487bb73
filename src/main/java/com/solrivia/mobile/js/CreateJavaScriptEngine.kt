/*
 * Chooses the JavaScript engine: from Android O onward it returns an AndroidJavaScriptEngine when
 * the WebView provider method and the engine class are both found and construction succeeds, and
 * otherwise an UnsupportedJavaScriptEngine.
 */
package com.solrivia.mobile.js

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService

fun createJavaScriptEngine(
    context: Context,
    javaScriptModules: JavaScriptModules,
    bundleSource: JSBundleSource,
    logService: LogService,
    logContextProvider: () -> LogContext = { LogContext() },
): JavaScriptEngine {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Any failure while probing or creating the engine falls back to the unsupported one
        runCatching {
            // Either lookup throws if missing, which skips to the fallback; the return inside
            // runCatching exits the whole function.
            WebView::class.java.getMethod("getCurrentWebViewPackage")
            Class.forName("com.solrivia.mobile.js.AndroidJavaScriptEngine")
            return AndroidJavaScriptEngine(
                context = context,
                javaScriptModules = javaScriptModules,
                jsBundleSource = bundleSource,
                logService = logService,
                logContextProvider = logContextProvider,
            )
        }
    }
    return UnsupportedJavaScriptEngine()
}
