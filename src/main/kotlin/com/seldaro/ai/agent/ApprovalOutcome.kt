/*
 * Pairs a tool call and its index with its approval decision.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolCallData

data class ApprovalOutcome(
    val index: Int,
    val call: ToolCallData,
    val approved: Boolean,
    val skipReason: String? = null
)
