/*
 * Serializable orientation settings; forceOrientation is required when decoding, while
 * allowOrientationChange defaults to true.
 */
package com.solrivia.mobile.ads.mraid

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrientationProperties(
    val allowOrientationChange: Boolean? = true,
    val forceOrientation: Orientation,
) {
    /**
     * Constants serialize under their lowercase names, such as "none".
     */
    enum class Orientation {
        @SerialName("portrait") PORTRAIT,
        @SerialName("landscape") LANDSCAPE,
        @SerialName("none") NONE
    }
}
