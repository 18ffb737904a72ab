package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to the camelCase fields; a missing chat decodes as true and a missing
 * notes as null. Memory figures are never stored: each call reruns the estimator, and
 * minMemoryByAdapter keeps its keys in lora, qlora, dora, full order.
 */
@Serializable
data class TrainableBase(
    val repo: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("param_count") val paramCount: Long,
    val arch: String,
    val license: String,
    val gated: Boolean,
    @SerialName("hidden_size") val hiddenSize: Int,
    @SerialName("num_layers") val numLayers: Int,
    @SerialName("vocab_size") val vocabSize: Int,
    val chat: Boolean = true,
    val notes: String? = null
) {
    /** ArchHints for MemoryFitEstimator. */
    val archHints: ArchHints get() = ArchHints(hiddenSize, numLayers, vocabSize)

    /**
     * Estimated peak memory (bytes) needed to train this model with a given adapter type.
     */
    fun minMemoryBytes(adapter: String, objective: String = "sft"): Long =
        MemoryFitEstimator.estimate(
            MemoryFitInput(
                paramCount = paramCount,
                objective = objective,
                adapter = adapter,
                arch = archHints
            )
        ).peakBytes

    /** Returns a map of {adapter → minMemoryBytes} for the lora, qlora, dora and full adapters. */
    fun minMemoryByAdapter(objective: String = "sft"): Map<String, Long> =
        listOf("lora", "qlora", "dora", "full").associateWith { adapter ->
            minMemoryBytes(adapter, objective)
        }
}
