package com.seldaro.ai.engine

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readLineStrict
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Launches a producer that reads lines from [body] into [lineChannel] and emits every received
 * line to [collector] as a parsed token. The producer is cancelled once the channel is drained
 * or the collection fails.
 */
internal suspend fun CoroutineScope.readPredictLines(
    client: EngineClient,
    lineChannel: Channel<String>,
    collector: FlowCollector<EngineToken>,
    perLineTimeoutMs: Long,
    body: ByteReadChannel,
) {
    val producer = launch { pumpLines(perLineTimeoutMs, lineChannel, body) }
    try {
        for (line in lineChannel) {
            client.emitParsedToken(collector, line)
        }
    } finally {
        // Stops the reader when collection throws or ends, so the body is not read further.
        producer.cancel()
    }
}

/**
 * Reads non-blank lines from [body] into [lineChannel] until the body ends, a line does not
 * arrive within [perLineTimeoutMs] or reading fails; failures close the channel with the error.
 */
private suspend fun CoroutineScope.pumpLines(
    perLineTimeoutMs: Long,
    lineChannel: Channel<String>,
    body: ByteReadChannel,
) {
    try {
        while (isActive) {
            val result =
                withTimeoutOrNull(perLineTimeoutMs) {
                    // The wrapper tells the two nulls apart: withTimeoutOrNull gives null on
                    // timeout, while a null value inside means the body ended. Lines are capped at
                    // 16 * 1024 * 1024 = 16777216 bytes.
                    StreamLine(body.readLineStrict(16L * 1024 * 1024))
                }
            if (result == null) {
                lineChannel.close(
                    EngineTimeoutException("No response from engine after ${perLineTimeoutMs}ms"),
                )
                return
            }
            // a null line marks the end of the body
            val line = result.value
            if (line == null) {
                lineChannel.close()
                return
            }
            if (line.isBlank()) continue
            lineChannel.send(line)
        }
    } catch (cause: Throwable) {
        // The consumer's loop rethrows this cause.
        lineChannel.close(
            when (cause) {
                is EngineTimeoutException, is EngineException -> cause
                else -> EngineException("Engine stream read failed: ${cause.message}", cause)
            },
        )
    } finally {
        try {
            body.cancel(null)
        } catch (ignored: Throwable) {
            // failures while cancelling the body are ignored
        }
        // A channel already closed with an error keeps that first cause, so this close only
        // matters when no earlier close ran.
        lineChannel.close()
    }
}
