/*
 * Collects one job's event stream into the view model until the stream ends, and swallows stream
 * errors so they never reach the launching coroutine.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController
import java.util.concurrent.CancellationException

internal class FollowEventsJob(
    private val controller: TrainingController,
    private val jobId: String,
    private val viewModel: TrainingJobsViewModel,
) {
    suspend operator fun invoke() {
        // Event stream failures are ignored; cancellation still propagates.
        try {
            controller.events(jobId).collect(FollowEventCollector(viewModel, jobId))
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope still stops collection.
            throw e
        } catch (_: Exception) {}
    }
}
