/*
 * Reports the app's package name and installed version name, plus the key from the init params, as
 * one app data record.
 */
package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.js.modules.AppData
import com.solrivia.mobile.js.modules.AppDataServiceBase

class AndroidAppDataService(
    private val context: Context,
    private val paramsHolder: InitParamsHolder
) : AppDataServiceBase() {

    override fun getAppData(): AppData {
        var version: String? = null
        var bundleName: String? = null
        try {
            bundleName = context.packageName
            // If the lookup throws, version stays null while bundleName may already be set; a
            // missing key becomes an empty string.
            version = context.packageManager.getPackageInfo(bundleName, 0).versionName
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return AppData(
            version = version,
            bundle = bundleName,
            key = paramsHolder.params?.key.orEmpty(),
        )
    }

}
