/*
 * Passes each JsEvent collected from a flow, in order, to the given EventBridge's dispatchEvent.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class EventFlowCollector(private val target: EventBridge) : FlowCollector<JsEvent> {
    override suspend fun emit(value: JsEvent) {
        target.dispatchEvent(value)
    }
}
