/*
 * Kinds of scene element, serialized under their SerialName strings rather than constant names.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ElementType {
    @SerialName("Button")
    BUTTON, @SerialName("AdChoicesOverlay")
    AD_CHOICES_OVERLAY,
}
