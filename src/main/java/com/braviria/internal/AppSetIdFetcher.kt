/*
 * Suspends until the AppSet ID task completes. On success AppSetIdCallback gets the continuation,
 * and on failure it resumes with null. A throwable while obtaining the task is logged and also
 * resumes with null.
 */
package com.braviria.internal

import com.google.android.gms.appset.AppSet
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Fetches and returns the AppSetID asynchronously.
 */
internal suspend fun AsidProvider.fetchAppSetIdInfo() = suspendCoroutine<AdIdInfo?> { coroutineScope ->
    try {
        val appSetIdInfo = AppSet.getClient(context).appSetIdInfo
        appSetIdInfo.addOnSuccessListener(AppSetIdCallback(this@fetchAppSetIdInfo, coroutineScope))
        appSetIdInfo.addOnFailureListener { e ->
            coroutineScope.resume(null)
        }
    } catch (e: Throwable) {
        AdsLogger.CORE.error(e, AsidErrorMessage)
        coroutineScope.resume(null)
    }
}
