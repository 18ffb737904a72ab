/*
 * Bundles one required count with defaulted settings, so a caller passes paramCount and names only
 * the fields that differ from the defaults.
 */
package com.seldaro.ai.training

/**
 * As a data class, equality and copy() cover every field, so copy(maxSeqLen = 4096) keeps all
 * other values.
 */
data class MemoryFitInput(
    val paramCount: Long,
    val objective: String = "sft",
    val adapter: String = "lora",
    val maxSeqLen: Int = 2048,
    val perDeviceBatchSize: Int = 1,
    val gradientCheckpointing: Boolean = true,
    val optimizer: String = "auto",
    val loraR: Int = 16,
    val artifacts: List<String> = listOf("adapter", "gguf_q4_k_m"),
    val keepLast: Int = 2,
    val keepMerged: Boolean = false,
    val arch: ArchHints = ArchHints()
)
