/*
 * Models a bid's extension values for kotlinx serialization; each field is nullable and defaults
 * to null, so missing keys decode without error.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName annotations map lowercase and snake_case keys to camelCase properties;
 * postbackSequenceIndex is the only numeric field.
 */
@Serializable
public data class BidExtSkadn(
    val version: String? = null,
    val network: String? = null,
    val campaign: String? = null,
    @SerialName("itunesitem") val itunesItem: String? = null,
    @SerialName("sourceapp") val sourceApp: String? = null,
    @SerialName("sourceidentifier") val sourceIdentifier: String? = null,
    @SerialName("coarse_conversion_value") val coarseConversionValue: String? = null,
    @SerialName("postback_sequence_index") val postbackSequenceIndex: Int? = null,
    @SerialName("productpageid") val productPageId: String? = null,
    val fidelities: List<Fidelity>? = null
)
