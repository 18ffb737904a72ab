/*
 * Snapshot of a queued setup job: its state, optional phase and done/total progress counts in a
 * unit, and any failure.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobState

/**
 * Live view of a queued setup job.
 */
data class SetupProgress(
    val jobId: String,
    val state: JobState,
    val phase: String? = null,
    val what: String? = null,
    val done: Long? = null,
    val total: Long? = null,
    val unit: String? = null,
    val failure: JobFailure? = null,
) {
    /**
     * Recomputed from state on each read, never stored separately.
     */
    val finished: Boolean get() = state.terminal
}
