/*
 * Serializable button element, tagged "Button" for polymorphic decoding as an Element; every
 * property is optional and type defaults to BUTTON.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Button")
data class ButtonProps(
    override val type: ElementType? = ElementType.BUTTON,
    val action: ButtonAction? = null,
    val tintColor: Color? = null,
    val disableDefaultBehavior: Boolean? = null
) : Element()
