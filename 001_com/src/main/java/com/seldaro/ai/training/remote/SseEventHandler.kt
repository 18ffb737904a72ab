package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseEvent
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.decodeTrainerEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope

/**
 * Handles a single SSE frame: filters replayed events by [TrainerEvent.seq], sends
 * it downstream, and tracks settlement. Returns whether the stream should continue;
 * once a terminal `end` is confirmed settled the stream stops (`false`).
 */
internal suspend fun RemoteTrainingController.handleSseEvent(
    sse: SseEvent,
    scope: ProducerScope<TrainerEvent>,
    last: Ref.LongRef,
    jobId: String,
    settled: Ref.BooleanRef,
): Boolean {
    val event = decodeTrainerEvent(sse.data)
    // Prefer the payload's `seq`; fall back to the SSE `id:` header. Drop anything
    // at or below the watermark so a reconnect replay never double-delivers.
    val seq = event.seq ?: sse.id?.toLongOrNull()
    // An event with no seq in either the payload or the `id:` header is always delivered and
    // leaves the watermark unchanged.
    if (seq != null && seq <= last.element) return true
    scope.send(event)
    // The watermark moves only after send returns, so an event whose send is cancelled is not
    // treated as delivered.
    if (seq != null) last.element = seq
    if (event is TrainerEvent.End) {
        // Ask the controller whether the job is still settled at this sequence.
        if (stillSettled(jobId, last.element)) settled.element = true
    }
    // An End that is not confirmed settled keeps the stream running.
    return !settled.element
}
