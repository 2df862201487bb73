package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.js.JavaScriptEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Destroys [service], then cancels [ownScope] and closes [engine].
 * A failure in `service.onDestroy()` is printed and swallowed, while
 * cancellation is propagated; the scope and the engine are released
 * in every case.
 */
internal suspend fun destroyService(service: AdService, ownScope: CoroutineScope, engine: JavaScriptEngine) {
    try {
        service.onDestroy()
    } catch (co: CancellationException) {
        // Rethrown so cancellation is not swallowed as an ordinary failure; finally still runs.
        throw co
    } catch (t: Throwable) {
        t.printStackTrace()
    } finally {
        // Runs even when onDestroy failed or was cancelled, so the scope and engine are always
        // released.
        ownScope.cancel("BannerView destroyed")
        engine.close()
    }
}
