/*
 * Serializable message pairing a role string with one content block.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class PromptMessage(
    val role: String,
    val content: PromptContent
)
