package com.seldaro.ai.training

/**
 * Declarative auto-resume decision. Reuses ParkedReason rather than a second resume taxonomy. A
 * failed attempt auto-resumes only when: the policy allows it AND a checkpoint exists AND the remaining
 * resume budget allows AND the terminal error class is transient (NOT repeated resource exhaustion).
 * Every NO carries a ParkedReason so on a park the user sees WHY. Pure (no I/O).
 */
object AutoResumePolicy {
    // Terminal error classes that resuming would just repeat (park rather than retry).
    val RESOURCE_FAILURE_CODES = setOf("oom", "killed_by_os", "resource_exhausted")

    /**
     * Check order decides which ParkedReason is reported: a disabled policy wins over a missing
     * checkpoint, which wins over an exhausted budget.
     */
    fun decide(
        autoResume: Boolean,
        hasCheckpoint: Boolean,
        attempt: Int,
        maxAutoResumes: Int,
        lastAttemptEndCodes: List<String?> = emptyList(),
    ): JobSignal {
        if (!autoResume) return JobSignal.AutoResumeDeclined(ParkedReason.AUTO_RESUME_DISABLED)
        if (!hasCheckpoint) return JobSignal.AutoResumeDeclined(ParkedReason.NO_CHECKPOINT)
        // Allows the first attempt plus maxAutoResumes resumes. With maxAutoResumes = 2, attempt 3
        // is declined; with 0, attempt 1 already is.
        if (attempt >= 1 + maxAutoResumes) return JobSignal.AutoResumeDeclined(ParkedReason.AUTO_RESUME_EXHAUSTED)
        // Repeated resource exhaustion (the last two attempts both died on resources) → park, don't loop.
        if (lastAttemptEndCodes.size >= 2 && lastAttemptEndCodes.takeLast(2).all { it in RESOURCE_FAILURE_CODES }) {
            return JobSignal.AutoResumeDeclined(ParkedReason.REPEATED_RESOURCE_FAILURE)
        }
        return JobSignal.AutoResume
    }
}
