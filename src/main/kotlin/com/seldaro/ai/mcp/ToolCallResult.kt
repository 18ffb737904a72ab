/*
 * Serializable tool result: content items plus an error flag, false by default.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallResult(
    val content: List<ToolContent>,
    val isError: Boolean = false,
)
