package com.seldaro.ai.ui.screens.training.wizard

import com.seldaro.ai.training.MemoryFitEstimator

// ── packaging artifacts ───────────────────────────────────────────────────────
//
// Rough download sizes by artifact id. adapter/gguf_lora scale with rank
// (rank-16 baseline); other ids use MemoryFitEstimator's bytes-per-param table.

object ArtifactSizes {
    /**
     * Ids missing from the quant table give null. For example, a 1e9-param rank-16 adapter is 1e9
     * × 0.0052 × 2 ≈ 10.4 MB, and rank 32 doubles that.
     */
    fun bytes(artifact: String, params: Long, loraR: Int = 16): Long? {
        val p = params.toDouble()
        return when (artifact) {
            "adapter", "gguf_lora" -> (p * 0.0052 * (loraR / 16.0) * 2.0).toLong()
            "merged_hf" -> (p * 2.0).toLong()
            else -> MemoryFitEstimator.QUANT_BYTES_PER_PARAM[artifact]?.let { (p * it).toLong() }
        }
    }
}
