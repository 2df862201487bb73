/*
 * Serializable width and height as doubles; either is null when omitted from input.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
data class Size(
    val width: Double? = null,
    val height: Double? = null,
)
