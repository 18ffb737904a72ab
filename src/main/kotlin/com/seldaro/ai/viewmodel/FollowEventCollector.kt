/*
 * Folds each trainer event for the followed job into the state's facts while that job stays
 * selected.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainerEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FollowEventCollector(
    private val viewModel: TrainingJobsViewModel,
    private val jobId: String,
) : FlowCollector<TrainerEvent> {
    override suspend fun emit(value: TrainerEvent) {
        // update may rerun this lambda on contention, so it must not have side effects.
        viewModel._state.update { s ->
            if (s.selectedJobId == jobId) s.copy(facts = s.facts.fold(value)) else s
        }
    }
}
