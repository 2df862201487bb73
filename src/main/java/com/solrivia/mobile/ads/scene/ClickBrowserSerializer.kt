/*
 * Converts BidExtClickBrowser to its integer value and back through fromValue, writing a null
 * value as an explicit null.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ClickBrowserSerializer : KSerializer<BidExtClickBrowser?> {
    /**
     * An INT primitive descriptor makes formats write the value as a bare number.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("BidExtClickBrowser", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: BidExtClickBrowser?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            encoder.encodeInt(value.value)
        }
    }

    /**
     * Reads a plain integer and leaves the mapping, and any null result, to fromValue.
     */
    override fun deserialize(decoder: Decoder): BidExtClickBrowser? {
        return BidExtClickBrowser.fromValue(decoder.decodeInt())
    }
}
