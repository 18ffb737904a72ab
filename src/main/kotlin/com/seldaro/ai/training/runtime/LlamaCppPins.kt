/*
 * Describes a serializable pin set: a tag, a pinned source, and optional architectures, convert
 * requirements and named variants.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only tag and source; the other fields fall back to their defaults, and
 * convertRequirements is read from convert_requirements.
 */
@Serializable
data class LlamaCppPins(
    val tag: String,
    val source: PinnedAsset,
    val architectures: List<String> = emptyList(),
    @SerialName("convert_requirements") val convertRequirements: String? = null,
    val variants: Map<String, LlamaVariantPins> = emptyMap(),
)
