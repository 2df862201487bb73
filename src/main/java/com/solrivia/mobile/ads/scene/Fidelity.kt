/*
 * Serializable holder of a fidelity number plus nonce, timestamp and signature, each null unless
 * given.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
data class Fidelity(
    val fidelity: Int? = null,
    val nonce: String? = null,
    val timestamp: String? = null,
    val signature: String? = null,
)
