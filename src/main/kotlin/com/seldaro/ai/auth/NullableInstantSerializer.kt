/*
 * Converts a nullable Instant to and from its string text, with a nullable descriptor so that
 * formats accept a null in its place.
 */
package com.seldaro.ai.auth

import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * [KSerializer] for nullable [Instant], written as its string form or as null.
 */
object NullableInstantSerializer : KSerializer<Instant?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("kotlin.time.Instant?", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: Instant?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.toString())
    }

    /**
     * decodeNotNullMark says whether a value follows. If one does, Instant.parse reads the string
     * and throws on text it cannot read; otherwise the null is consumed.
     */
    override fun deserialize(decoder: Decoder): Instant? =
        if (decoder.decodeNotNullMark()) Instant.parse(decoder.decodeString()) else decoder.decodeNull()
}
