/*
 * Copies each snapshot of one job into the view model state while that job is selected.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SnapshotCollector(
    private val viewModel: TrainingJobsViewModel,
    private val jobId: String,
) : FlowCollector<JobSnapshot?> {
    override suspend fun emit(value: JobSnapshot?) {
        // A null snapshot is stored as well and replaces the previous one.
        viewModel._state.update { s ->
            if (s.selectedJobId == jobId) s.copy(snapshot = value) else s
        }
    }
}
