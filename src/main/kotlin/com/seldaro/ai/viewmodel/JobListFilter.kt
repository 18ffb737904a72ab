/*
 * Pairs each job-list filter with a display label and a predicate over job summaries. Apart from
 * ALL and ACTIVE, each filter matches exactly one job state.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary

enum class JobListFilter(val label: String) {
    ALL("All"),
    ACTIVE("Active"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    PAUSED("Paused"),
    CANCELLED("Cancelled");

    fun matches(job: TrainingJobSummary): Boolean = when (this) {
        ALL -> true
        // Unsettled jobs count as active, except interrupted ones, which the PAUSED filter takes
        // instead.
        ACTIVE -> !job.settled && job.state != JobState.INTERRUPTED
        SUCCEEDED -> job.state == JobState.SUCCEEDED
        FAILED -> job.state == JobState.FAILED
        PAUSED -> job.state == JobState.INTERRUPTED
        CANCELLED -> job.state == JobState.CANCELLED
    }
}
