/*
 * Turns a DeviceContext from the subclass into a JavaScript expression string passed to a
 * callback. Each call runs through bridgeLaunch on one IO scope shared by all calls, and close
 * cancels that scope along with any calls still running.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class DeviceContextServiceBase : DeviceContextService, ClosableModule {

    /**
     * SupervisorJob keeps one failed call from cancelling the other calls that share this scope.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaDeviceContextService") + SupervisorJob()
    )

    abstract fun getDeviceContext(): DeviceContext

    override fun getDeviceContext(onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            // The payload is JavaScript source: the encoded JSON, escaped, sits in a template
            // literal that the receiver parses.
            onPayload(
                "{ deviceContext: JSON.parse(`${defaultJson.encodeToString(DeviceContext.serializer(), getDeviceContext()).escapeForJs()}`) }"
            )
        }
    }

    override fun close() {
        coroutineScope.cancel("DeviceContextService closed")
    }
}
