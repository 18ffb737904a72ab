package com.seldaro.ai.cli

import com.seldaro.ai.training.TrainerEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pass-through wrapper that records the last `End` event and the
 * chained-job id (read from a `Log` event's raw `chained_job` field) while
 * forwarding every element unchanged to [downstream].
 */
internal class ChainedEventsCollector(
    private val downstream: FlowCollector<TrainerEvent>,
    private val lastEnd: Ref.ObjectRef<TrainerEvent.End?>,
    private val chained: Ref.ObjectRef<String?>,
) : FlowCollector<TrainerEvent> {
    override suspend fun emit(event: TrainerEvent) {
        // Forwarded before recording, so an event whose downstream emit throws leaves both refs
        // unchanged.
        downstream.emit(event)
        // A later string chained_job overwrites an earlier one; absent or non-string values keep
        // the old id.
        if (event is TrainerEvent.Log) {
            (event.raw["chained_job"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.let { chained.element = it }
        }
        if (event is TrainerEvent.End) lastEnd.element = event
    }
}
