/*
 * On each config emission with eventsIsViewEnabled true, marks the adapter ready and invokes its
 * impression activator when one is set.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ImpressionConfigCollector(private val adapter: BraviriaMediationAdapter) :
    FlowCollector<ConfigResolver> {
    override suspend fun emit(value: ConfigResolver) {
        val config = value.remoteConfig
        if (config?.eventsIsViewEnabled?.value == true) {
            adapter.ready.set(true)
            adapter.impressionActivator?.invoke()
        }
    }
}
