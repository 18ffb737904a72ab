package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseParser
import com.seldaro.ai.training.TrainerEvent

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.takeWhile

/**
 * Consumes a successful SSE response body, forwarding each event to [scope], and
 * returns whether the stream ended settled or closed. Records the parser's reconnect
 * delay in [serverRetry] and resets the connect-failure streak.
 */
internal suspend fun RemoteTrainingController.readStreamOutcome(
    response: HttpResponse,
    failures: Ref.IntRef,
    serverRetry: Ref.ObjectRef<Long?>,
    last: Ref.LongRef,
    scope: ProducerScope<TrainerEvent>,
    jobId: String,
): RemoteTrainingController.StreamOutcome {
    // A non-success status throws before the reset, so the failure streak keeps counting.
    if (!response.status.isSuccess()) throw remote.errorFor(response)
    // A successful connect resets the failure streak.
    failures.element = 0
    val channel = response.bodyAsChannel()
    val parser = SseParser(channel)
    val settled = Ref.BooleanRef()
    // Collection stops as soon as the handler returns false, so reading can end before the body
    // does.
    parser.parseEvents()
        .takeWhile { sse -> handleSseEvent(sse, scope, last, jobId, settled) }
        .collect(IgnoringSseCollector)
    // This is read after parsing so it reflects any retry field seen in the stream. It is skipped
    // if parsing throws.
    serverRetry.element = parser.reconnectDelayMs
    // CLOSED covers a body that ended without a confirmed settled End.
    return if (settled.element) RemoteTrainingController.StreamOutcome.SETTLED
    else RemoteTrainingController.StreamOutcome.CLOSED
}
