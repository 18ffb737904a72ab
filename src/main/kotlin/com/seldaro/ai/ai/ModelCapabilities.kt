/*
 * Describes one model's context window in tokens, its feature support and its input and output
 * prices per million tokens; by default only streaming and system prompts are enabled.
 */
package com.seldaro.ai.ai

data class ModelCapabilities(
    val contextWindowTokens: Int,
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val supportsStreaming: Boolean = true,
    val supportsSystemPrompt: Boolean = true,
    val supportsAudio: Boolean = false,
    val supportsVideo: Boolean = false,
    val supportsDocuments: Boolean = false,
    val supportsImageGeneration: Boolean = false,
    val inputPricePerMToken: Double = 0.0,
    val outputPricePerMToken: Double = 0.0,
)
