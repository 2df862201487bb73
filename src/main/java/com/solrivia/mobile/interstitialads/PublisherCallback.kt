package com.solrivia.mobile.interstitialads

import java.util.concurrent.CancellationException

/**
 * Invokes a publisher callback. Any throwable is logged as a
 * `publisher-callback-threw` entry and handed unchanged to the host.
 * Cancellation passes through without logging.
 */
fun notifyPublisher(label: String, log: (String, String?) -> Unit, block: () -> Unit) {
    try {
        block()
    } catch (t: CancellationException) {
        // Must stay ahead of the Throwable catch, or cancellation would be logged and posted.
        throw t
    } catch (t: Throwable) {
        log("publisher-callback-threw", "$label: ${t.message}")
        // Only posts the throwable, so this function then returns normally.
        rethrowToHost(t)
    }
}
