package com.seldaro.ai.commerce

/** One pending-refund row and what the policy WOULD do with it. */
data class ForwardCandidateRow(
    val sourceId: String,
    val sourceLabel: String,
    val action: String,
    val amountMinor: Long,
    val decision: ReplayDecision,
    val rationale: String,
)
