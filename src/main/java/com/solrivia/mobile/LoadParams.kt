/*
 * Serializable optional load settings; each field defaults to null, so any subset can be passed.
 */
package com.solrivia.mobile

import kotlinx.serialization.Serializable

@Serializable
data class LoadParams(
    val bidFloor: Double? = null,
    val placementName: String? = null,
    val testMode: Boolean? = null,
    val testGaid: String? = null,
    val userId: String? = null,
    val age: Int? = null,     val gender: String? = null)
