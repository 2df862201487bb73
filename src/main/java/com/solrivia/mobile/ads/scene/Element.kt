/*
 * Serializable sealed base holding the optional size, position list, margins and visibility fields
 * that every scene element subclass inherits.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
sealed class Element {
    /**
     * Each subclass must override this, and it may be null.
     */
    abstract val type: ElementType?
    val size: Size? = null
    val position: List<Position>? = null
    val marginTop: Double? = null
    val marginRight: Double? = null
    val marginBottom: Double? = null
    val marginLeft: Double? = null
    val visible: Boolean? = null
    val visibleDelayMs: Long? = null
}
