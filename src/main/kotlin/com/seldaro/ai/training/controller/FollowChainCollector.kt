/*
 * Forwards each trainer event to a producer scope while recording the last End event and the
 * latest chained job id found in a log line, writing both into shared Ref holders so code that
 * holds the same Refs can read them.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.TrainerEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class FollowChainCollector(
    private val scope: ProducerScope<TrainerEvent>,
    private val lastEnd: Ref.ObjectRef<TrainerEvent.End?>,
    private val chained: Ref.ObjectRef<String?>
) : FlowCollector<TrainerEvent> {

    override suspend fun emit(value: TrainerEvent) {
        val event = value
        // Send suspends while the channel is full, so bookkeeping for this event waits until it is
        // delivered.
        scope.send(event)
        // A log line may name a follow-up job to continue with.
        if (event is TrainerEvent.Log) {
            // A later log that names chained_job overwrites an earlier id, and a null lookup
            // leaves the previous id in place.
            str(event.raw, "chained_job")?.let { chained.element = it }
        }
        if (event is TrainerEvent.End) {
            // Only the most recent End is kept.
            lastEnd.element = event
        }
    }
}
