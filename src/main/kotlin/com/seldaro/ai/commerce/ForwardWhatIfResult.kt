package com.seldaro.ai.commerce

/** Aggregate of the forward analyzer's preview. */
data class ForwardWhatIfResult(
    val rows: List<ForwardCandidateRow>,
    val autoCount: Int,
    val needsApprovalCount: Int,
    val blockedCount: Int,
    val autoMovedMinor: Long,
    val needsApprovalMinor: Long,
    val policyDisabled: Boolean,
    val returnsScanned: Int,
)
