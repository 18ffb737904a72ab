package com.seldaro.ai.cli

import com.seldaro.ai.training.TrainerEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * The terminal collector: records job ids of [FollowItem.Event] items and
 * emits JSON/progress output for each event.
 */
internal class FollowCollector(
    private val io: TrainingCommandIo,
    private val narrator: EventNarrator,
    private val jobs: LinkedHashSet<String>,
) : FlowCollector<FollowItem> {
    override suspend fun emit(item: FollowItem) {
        // The cast throws on Finished or Stop, so items must be filtered to Event first.
        val event = (item as FollowItem.Event).event
        // Null job ids are skipped; a repeated id keeps its first position.
        event.job?.let { jobs.add(it) }
        // Malformed events are left out of `--json` output.
        if (io.json && event !is TrainerEvent.Malformed) {
            io.event(event.raw)
        }
        // Events the narrator has no text for produce no progress line.
        narrator.describe(event)?.let { io.progress(it) }
    }
}
