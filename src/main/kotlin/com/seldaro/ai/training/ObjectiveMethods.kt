package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Adapter applicability flags, serialized on the wire as a flat JSON object of adapter-name → boolean
 * entries plus two optional fields (`experimental`, `reasons`).
 *
 * The custom serializer exists because the payload is open-ended: the adapter-name → bool entries,
 * `experimental`, and the free-form `reasons` map cannot be captured by a fixed `@SerialName` data
 * class field set, and non-boolean unknown fields are ignored on decode.
 */
@Serializable(with = ObjectiveMethodsSerializer::class)
data class ObjectiveMethods(
    /** adapter name → applicable */
    val adapters: Map<String, Boolean> = emptyMap(),
    /** experimental marker, written only when true */
    val experimental: Boolean = false,
    /** adapter name → reason text */
    val reasons: Map<String, String> = emptyMap(),
)
