package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.js.JavaScriptEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun stopAndClose(
    ownScope: CoroutineScope,
    engine: JavaScriptEngine,
    service: AdService
) {
    try {
        // If the engine never started, onDestroy is skipped. A timeout returns null, so nothing is
        // printed.
        if (engine.isStarted) {
            // 2 s bound on the final onDestroy() callback so a misbehaving creative cannot
            // hang ad close forever.
            withTimeoutOrNull(2000) { service.onDestroy() }
        }
    } catch (err: CancellationException) {
        // This also catches coroutine cancellation, which is rethrown rather than printed.
        throw err
    } catch (err: Throwable) {
        err.printStackTrace()
    } finally {
        // Always release the scope and the engine, whatever happened above.
        ownScope.cancel("InterstitialAdBase destroyed")
        engine.close()
    }
}
