package com.seldaro.ai.cli

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

/**
 * Waits for [stop] to complete, then emits [FollowItem.Stop].
 */
internal class FollowStopsProducer(
    private val stop: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke(collector: FlowCollector<FollowItem>) {
        // Suspends until stop completes; if it never completes, Stop is never emitted.
        stop.await()
        collector.emit(FollowItem.Stop)
    }
}
