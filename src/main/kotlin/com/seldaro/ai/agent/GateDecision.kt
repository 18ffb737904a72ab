package com.seldaro.ai.agent

/**
 * The gate result: the [ToolGate] plus the rule that produced it.
 */
data class GateDecision(
    val gate: ToolGate,
    val rule: GradientRule,
)
