package com.seldaro.ai.agent

/** Outcome status of one step, as plain String constants. */
object StepStatus {
    /**
     * Matched by exact equality; any other status string falls into no count.
     */
    const val OK = "ok"
    const val FAILED = "failed"
    const val SKIPPED = "skipped"
}
