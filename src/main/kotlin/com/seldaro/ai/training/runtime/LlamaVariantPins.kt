package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pin set for a llama variant: the main [asset], any [companions] shipped alongside it,
 * and an optional expected device.
 */
@Serializable
data class LlamaVariantPins(
    val asset: PinnedAsset,
    val companions: List<PinnedAsset> = emptyList(),
    @SerialName("expect_device") val expectDevice: String? = null,
)
