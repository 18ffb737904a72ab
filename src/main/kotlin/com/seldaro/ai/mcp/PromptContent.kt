/*
 * Serializable content block holding text, with type defaulting to "text".
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class PromptContent(
    val type: String = "text",
    val text: String
)
