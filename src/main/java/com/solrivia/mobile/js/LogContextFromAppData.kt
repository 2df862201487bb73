/*
 * Builds a supplier that assembles a new LogContext on each call, reading app data at call time
 * rather than once up front.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.OS_VERSION_NAME
import com.solrivia.mobile.PLATFORM
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.logger.LogContext

fun logContextFromAppData(
    appDataService: AppDataServiceBase,
): () -> LogContext {
    return {
        try {
            val appData = appDataService.getAppData()
            LogContext(
                bundle = appData.bundle,
                os = PLATFORM,
                osv = OS_VERSION_NAME,
                appKey = appData.key,
                displayManagerVer = appData.sdkVersion,
                appVersion = appData.version,
                ifa = InitParamsHolder.ifa
            )
        } catch (e: Throwable) {
            // If reading app data throws anything, only platform, OS version and ifa are filled
            // in, and the app-specific fields keep their defaults.
            LogContext(
                os = PLATFORM,
                osv = OS_VERSION_NAME,
                ifa = InitParamsHolder.ifa
            )
        }
    }
}
