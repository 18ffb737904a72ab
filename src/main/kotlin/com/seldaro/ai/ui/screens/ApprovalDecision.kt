package com.seldaro.ai.ui.screens

import com.seldaro.ai.commerce.AgentActionRequest

/** A decision on an [AgentActionRequest]: the request plus whether it is approved. */
internal data class ApprovalDecision(
    val request: AgentActionRequest,
    val approve: Boolean,
)
