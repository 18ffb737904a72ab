package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * Result of resolving a prompt.
 */
@Serializable
data class PromptResult(
    val description: String,
    val messages: List<PromptMessage>
)
