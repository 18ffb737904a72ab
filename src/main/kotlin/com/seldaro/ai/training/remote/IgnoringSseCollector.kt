package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseEvent

import kotlinx.coroutines.flow.FlowCollector

/** Sink for parsed SSE events that discards each value. */
internal object IgnoringSseCollector : FlowCollector<SseEvent> {
    /**
     * All the work happens in the upstream takeWhile predicate; collecting only drives the flow.
     */
    override suspend fun emit(value: SseEvent) = Unit
}
