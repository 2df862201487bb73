/*
 * Applies each emitted config to logging. Local debug logging follows isDebugEnabled, and remote
 * logging is on only when the remote config enables it. Turning remote logging off clears the
 * buffer and stops the flusher.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class LoggingConfigCollector(
    private val sdk: BraviriaImpl
) : FlowCollector<ConfigResolver> {

    override suspend fun emit(value: ConfigResolver) {
        CompositeLogger.setEnabled(value.isDebugEnabled)
        sdk.remoteLogger.apply {
            val debugRemoteEnabled = value.remoteConfig?.debugRemoteEnabled?.value ?: false
            enabled = debugRemoteEnabled
            if (debugRemoteEnabled) {
                flusher.start()
            } else {
                synchronized(buffer) { buffer.clear() }
                flusher.stop()
            }
        }
    }
}
