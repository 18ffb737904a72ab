package com.seldaro.ai.agent

/** One apply-and-verify pass of the repair loop, as written to repair.json. */
data class AttemptRecord(
    val attempt: Int,
    val appliedCount: Int,
    val verifications: List<VerifyResult>,
    val rolledBack: Boolean,
)
