package com.seldaro.ai.agent

/**
 * Info passed when a tool needs user approval.
 */
data class PendingApprovalInfo(
    val toolName: String,
    val arguments: Map<String, String>,
)
