package com.seldaro.ai.agent

/** What one apply-and-verify pass over the Pending staged edits did. */
data class ApplyVerifyOutcome(
    val stagedThisAttempt: List<PendingEdit>,
    val appliedCount: Int,
    val verifications: List<VerifyResult>,
    val applyFailurePaths: List<String>,
    val verificationFailed: Boolean,
)
