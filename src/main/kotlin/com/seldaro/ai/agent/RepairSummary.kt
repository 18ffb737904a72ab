package com.seldaro.ai.agent

/**
 * Structured outcome of a repair run.
 */
data class RepairSummary(
    val finalEdits: List<PendingEdit>,
    val appliedCount: Int,
    val verifications: List<VerifyResult>,
    val attemptLog: List<AttemptRecord>,
    val verificationFailed: Boolean,
    val repairTurns: Int,
    val agentFailedDuringRepair: Boolean
)
