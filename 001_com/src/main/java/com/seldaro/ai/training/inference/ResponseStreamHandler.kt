package com.seldaro.ai.training.inference

import com.seldaro.ai.ai.parseSseStream

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.json.JsonObject

/**
 * Reads a streaming response: a non-2xx status is rejected with its body,
 * otherwise the SSE events are routed through [StreamEventHandler] until it
 * signals the end of the stream.
 */
internal class ResponseStreamHandler(
    private val ended: Ref.BooleanRef,
    private val engine: SidecarLlamaEngine,
    private val onChunk: suspend (JsonObject) -> Boolean,
) : suspend (HttpResponse) -> Unit {
    /**
     * A rejected response throws before any event is handled, leaving ended unchanged.
     */
    override suspend fun invoke(response: HttpResponse) {
        // Checked first because the body is read only once, either as error text or as the SSE
        // channel.
        if (!response.status.isSuccess()) {
            throw SidecarLlamaEngine.RequestRejected(response.status.value, response.bodyAsText())
        }
        // Events are fully consumed by the handler; the discarding collector
        // only drives the flow so `takeWhile` can see the stop signal.
        parseSseStream(response.bodyAsChannel())
            .takeWhile(StreamEventHandler(ended, engine, onChunk))
            .collect(DiscardingCollector)
    }
}
