/*
 * Exposes the shared DiComponent, fetched from AppComponentHolder on every read.
 */
package com.braviria.internal

abstract class ComponentProvider {

    companion object {
        internal val component: DiComponent get() = AppComponentHolder.getComponent()
    }
}
