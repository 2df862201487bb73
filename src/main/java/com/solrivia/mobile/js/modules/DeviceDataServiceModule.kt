/*
 * Passes device data from DeviceDataService to JavaScript. Each call gets the data on a shared IO
 * scope, encodes it as JSON and delivers a JSON.parse expression; close cancels the scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.DeviceData
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class DeviceDataServiceModule(
    private val deviceDataService: DeviceDataService
) : ClosableModule {
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaDeviceDataService") + SupervisorJob()
    )

    fun getDeviceData(onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            // The payload is the parsed object itself, not wrapped in a property as the device
            // context payload is.
            onPayload("JSON.parse(`${defaultJson.encodeToString(DeviceData.serializer(), deviceDataService.getDeviceData()).escapeForJs()}`)")
        }
    }

    override fun close() {
        coroutineScope.cancel("DeviceDataServiceModule closed")
    }
}
