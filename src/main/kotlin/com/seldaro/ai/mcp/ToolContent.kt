/*
 * Serializable content item; its type falls back to text when omitted.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolContent(
    val type: String = "text",
    val text: String,
)
