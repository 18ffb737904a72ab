package com.seldaro.ai.agent

// Tracker model for a compute submission (job or schedule).

data class ComputeSubmission(
    val id: String,
    val kind: Kind,
) {
    /**
     * Says whether id holds a job id or a schedule id.
     */
    enum class Kind { Job, Schedule }
}
