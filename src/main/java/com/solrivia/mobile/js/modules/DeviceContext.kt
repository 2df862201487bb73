/*
 * Serializable device context with optional extension data and string app extras.
 */
package com.solrivia.mobile.js.modules

import kotlinx.serialization.Serializable

@Serializable
data class DeviceContext(
	val ext: DeviceContextExt? = null,
	val appExt: Map<String, String>? = null,
)
