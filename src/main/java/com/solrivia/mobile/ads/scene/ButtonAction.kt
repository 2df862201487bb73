/*
 * Serializable enum of button actions; CLOSE is its only constant.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
public enum class ButtonAction {
    CLOSE
}
