/*
 * Serializable scene element holding a required url; its type defaults to AD_CHOICES_OVERLAY.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("AdChoicesOverlay")
@Serializable
data class AdChoicesOverlayProps(
    override val type: ElementType? = ElementType.AD_CHOICES_OVERLAY,
    val url: String,
) : Element()
