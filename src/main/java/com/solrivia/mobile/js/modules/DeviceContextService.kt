/*
 * Contract for supplying the device context to a callback as a string.
 */
package com.solrivia.mobile.js.modules

interface DeviceContextService {
	fun getDeviceContext(
		onPayload: suspend (callbackValue: String) -> Unit,
	)
}
