package com.seldaro.ai.training.inference

import com.seldaro.ai.llama.LoraAdapter

/**
 * Parameters a llama-server sidecar is started with.
 */
data class SidecarModel(
    val modelId: String,
    val modelPath: String,
    val adapters: List<LoraAdapter> = emptyList(),
    val contextTokens: Int? = null,
    val gpuLayers: Int = -1,
    val chatTemplate: String? = null,
    val useMmap: Boolean = true,
) {
    /** Server-relevant equality — ignores context size. */
    fun sameServing(other: SidecarModel): Boolean =
        this.copy(contextTokens = null) == other.copy(contextTokens = null)
}
