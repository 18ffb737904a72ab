package com.seldaro.ai.commerce

/** One row of a replay result. */
data class PolicyReplayRow(
    val action: String,
    val targetId: String?,
    val amountMinor: Long,
    val decision: ReplayDecision,
    val rationale: String,
    val createdAt: String,
)
