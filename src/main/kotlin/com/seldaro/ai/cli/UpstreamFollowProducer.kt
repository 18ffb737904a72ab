package com.seldaro.ai.cli

import com.seldaro.ai.training.TrainerEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Forwards every upstream event, then emits [FollowItem.Finished] once [events] completes. */
internal class UpstreamFollowProducer(
    private val events: Flow<TrainerEvent>,
) {
    suspend operator fun invoke(collector: FlowCollector<FollowItem>) {
        events.collect(UpstreamEventMapper(collector))
        // Reached only after collect returns normally; an upstream exception skips Finished and
        // propagates.
        collector.emit(FollowItem.Finished)
    }
}
