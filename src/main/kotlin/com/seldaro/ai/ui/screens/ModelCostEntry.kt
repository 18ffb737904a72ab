/*
 * Per-model record pairing input and output token counts with an estimated USD cost.
 */
package com.seldaro.ai.ui.screens

data class ModelCostEntry(
    val modelId: String,
    val displayName: String,
    val provider: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val estimatedCostUsd: Double,
)
