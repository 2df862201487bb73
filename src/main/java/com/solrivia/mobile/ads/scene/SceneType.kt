/*
 * Serializable enum whose single constant is written and read as the name WebView.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SceneType {
    @SerialName("WebView")
    WEB_VIEW
}
