/*
 * Waits for a dialog load, then either shows the dialog or reports the creative as bad. On a
 * successful load, the show events send close and display to the base's report methods. A show
 * error clears adShowing and reaches onFailed through notifyPublisher.
 */
package com.solrivia.mobile.interstitialads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

internal class ShowLoadAwaiter(
    private val job: Deferred<AdDialog.LoadResult>,
    private val base: InterstitialAdBase,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // await rethrows the job's failure, including cancellation, into the catch below.
            val result = job.await()
            when (result) {
                AdDialog.LoadSuccess -> {
                    base.adDialog.show(
                        AdDialog.ShowProps(),
                        AdDialog.ShowEvents(
                            onDialogClose = { base.reportClosed() },
                            onDisplayed = { base.reportDisplayed() },
                            onError = { error ->
                                base.adShowing = false
                                notifyPublisher("onFailed", base::flowLog) { base.onFailed?.invoke(error) }
                            },
                        ),
                    )
                }
                is AdDialog.LoadFailure -> {
                    base.reportBadCreative(result.error)
                }
            }
        } catch (t: Throwable) {
            // A failed load or show leaves the ad free to be shown again.
            base.adShowing = false
            // Rethrown after the flag is cleared, so the caller's scope still sees the failure.
            throw t
        }
    }
}
