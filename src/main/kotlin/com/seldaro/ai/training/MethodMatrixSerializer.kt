/*
 * Encodes a MethodMatrix as its bare nested map from backend to objective, with
 * ObjectiveMethodsSerializer encoding the innermost values and no wrapper object around the map.
 */
package com.seldaro.ai.training

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MethodMatrixSerializer : KSerializer<MethodMatrix> {
    private val delegate = MapSerializer(
        String.serializer(),
        MapSerializer(String.serializer(), ObjectiveMethodsSerializer),
    )
    /**
     * Reusing the delegate's descriptor gives the matrix the same schema as the plain map.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor
    override fun serialize(encoder: Encoder, value: MethodMatrix) =
        delegate.serialize(encoder, value.backends)

    /**
     * Decoding wraps the parsed map directly as backends.
     */
    override fun deserialize(decoder: Decoder) = MethodMatrix(delegate.deserialize(decoder))
}
