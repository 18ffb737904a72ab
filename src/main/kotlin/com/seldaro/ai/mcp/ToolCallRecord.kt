/*
 * Serializable record of one tool call: timing, success flag, optional error and token estimate.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallRecord(
    val toolName: String,
    val timestamp: Long,
    val durationMs: Long,
    val success: Boolean,
    val error: String? = null,
    val tokenEstimate: Int = 0,
)
