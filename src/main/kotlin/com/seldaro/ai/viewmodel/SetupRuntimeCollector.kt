package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainerEvent
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each setup event, with the started job's id, to the view model. */
internal class SetupRuntimeCollector(
    private val viewModel: TrainingWizardViewModel,
    private val start: StartResult,
) : FlowCollector<TrainerEvent> {
    /**
     * Every event is tagged with the jobId of the StartResult this collector was built with.
     */
    override suspend fun emit(value: TrainerEvent) {
        viewModel.onSetupEvent(start.jobId, value)
    }
}
