/*
 * Converts java.util.Date to and from a single JSON number for kotlinx.serialization: serialize
 * writes Date.time and deserialize builds a Date from the decoded long.
 */
package com.aldevex

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Date

/** A date in JSON as its milliseconds since 1970. */
object DateSerializer : KSerializer<Date> {
    /**
     * Declared as a LONG primitive so the descriptor matches encodeLong and decodeLong.
     */
    override val descriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Date) = encoder.encodeLong(value.time)
    override fun deserialize(decoder: Decoder) = Date(decoder.decodeLong())
}
