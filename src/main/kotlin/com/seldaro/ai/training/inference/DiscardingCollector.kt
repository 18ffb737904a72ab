package com.seldaro.ai.training.inference

import com.seldaro.ai.ai.SseEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Drops every [SseEvent]; events are fully handled inside `takeWhile`.
 */
internal object DiscardingCollector : FlowCollector<SseEvent> {
    /**
     * A no-op, so collecting costs nothing beyond running the takeWhile predicate.
     */
    override suspend fun emit(value: SseEvent) = Unit
}
