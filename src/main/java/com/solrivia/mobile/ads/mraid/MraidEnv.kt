/*
 * Serializable holder of appId, ifa and two boolean flags, each nullable with a default so it may
 * be omitted.
 */
package com.solrivia.mobile.ads.mraid

import kotlinx.serialization.Serializable

@Serializable
data class MraidEnv(
    val appId: String? = "",
    val ifa: String? = "",
    val limitAdTracking: Boolean? = false,
    val coppa: Boolean? = false
)
