/*
 * Suspends until the ODID task completes. On success OdidSuccessListener gets the continuation,
 * and on failure it resumes with null. A throwable while getting the task is logged and also
 * resumes with null.
 */
package com.braviria.internal

import com.huawei.hms.opendevice.OpenDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Fetches and returns the ODID asynchronously.
 */
internal suspend fun OdidProvider.fetchOdidInfo() = suspendCoroutine<AdIdInfo?> { coroutineScope ->
    try {
        val odid = OpenDevice.getOpenDeviceClient(context).odid
        odid.addOnSuccessListener(OdidSuccessListener(this@fetchOdidInfo, coroutineScope))
        odid.addOnFailureListener {
            coroutineScope.resume(null)
        }
    } catch (e: Throwable) {
        AdsLogger.CORE.error(e, OdidErrorMessage)
        coroutineScope.resume(null)
    }
}
