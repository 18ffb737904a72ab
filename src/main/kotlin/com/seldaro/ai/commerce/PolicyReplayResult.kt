package com.seldaro.ai.commerce

/** Summarised replay result: replayed rows with per-decision counts and amounts. */
data class PolicyReplayResult(
    val rows: List<PolicyReplayRow>,
    val autoCount: Int,
    val needsApprovalCount: Int,
    val blockedCount: Int,
    val autoMovedMinor: Long,
    val needsApprovalMinor: Long,
    val policyDisabled: Boolean,
)
