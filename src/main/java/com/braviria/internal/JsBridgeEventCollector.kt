/*
 * Passes each JsEvent from a flow to the JsBridge's dispatchEvent. Equality and hashCode use that
 * function reference, so two collectors for one bridge compare equal.
 */
package com.braviria.internal

import kotlin.jvm.internal.FunctionAdapter
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that forwards JS events to [JsBridge.dispatchEvent].
 */
internal class JsBridgeEventCollector(private val target: JsBridge) : FlowCollector<JsEvent>, FunctionAdapter {
  override suspend fun emit(value: JsEvent) {
    target.dispatchEvent(value)
  }

  override fun getFunctionDelegate(): Function<*> = target::dispatchEvent

  override fun equals(other: Any?): Boolean =
    other is FlowCollector<*> && other is FunctionAdapter && getFunctionDelegate() == other.functionDelegate

  override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
