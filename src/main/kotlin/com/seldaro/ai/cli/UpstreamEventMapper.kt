package com.seldaro.ai.cli

import com.seldaro.ai.training.TrainerEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps every upstream [TrainerEvent] in [FollowItem.Event] and forwards it
 * to [downstream].
 */
internal class UpstreamEventMapper(
    private val downstream: FlowCollector<FollowItem>,
) : FlowCollector<TrainerEvent> {
    /**
     * Each event is wrapped one-for-one, so order and count match upstream exactly.
     */
    override suspend fun emit(event: TrainerEvent) =
        downstream.emit(FollowItem.Event(event))
}
