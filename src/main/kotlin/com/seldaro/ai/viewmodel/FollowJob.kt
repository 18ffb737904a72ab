/*
 * Follows one job by starting event collection in a sibling coroutine and streaming snapshots into
 * the state until that stream ends or fails, then clears following and reloads detail and compare
 * samples. The shared state is the view model's _state and followingId, and every state write
 * first checks that the job is still selected.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class FollowJob(
    private val controller: TrainingController,
    private val jobId: String,
    private val viewModel: TrainingJobsViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Launched and not awaited, so events arrive in parallel with the snapshots below.
        scope.launch { FollowEventsJob(controller, jobId, viewModel).invoke() }

        try {
            controller.observe(jobId).collect(SnapshotCollector(viewModel, jobId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After a failure is recorded as detailError, control falls through to the same
            // cleanup as a normal end.
            viewModel._state.update { s ->
                if (s.selectedJobId == jobId) s.copy(detailError = failureOf(e)) else s
            }
        }

        // The snapshot stream has ended: stop following and refresh the detail view.
        if (viewModel.followingId == jobId) viewModel.followingId = null
        viewModel._state.update { s ->
            if (s.selectedJobId == jobId) s.copy(following = false) else s
        }
        viewModel.loadDetail(jobId)

        // The current snapshot is passed only if it belongs to this job; otherwise null is passed.
        val fresh = viewModel._state.value.snapshot.takeIf { it?.summary?.id == jobId }
        viewModel.loadCompareSamples(jobId, fresh)
    }
}
