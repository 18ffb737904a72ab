/*
 * Turns one streamed DeepSeek chat HTTP response into ChatChunk emissions on the given collector.
 * A non-200 status either sets the shared Ref holders to request a retry or throws
 * ProviderError.BadResponse. A 200 body is read as a server-sent event stream: text and reasoning
 * deltas are forwarded as they arrive, and tool-call fragments are merged across chunks and sent
 * with a final chunk marked done. The retry decision reaches the caller only through shouldRetry
 * and retryDelayMs.
 */
package com.seldaro.ai.ai

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal suspend fun DeepSeekProvider.handleChatResponse(
    response: HttpResponse,
    retryableStatuses: Set<Int>,
    attempt: Ref.IntRef,
    maxAttempts: Int,
    retryDelayMs: Ref.LongRef,
    shouldRetry: Ref.BooleanRef,
    flowCollector: FlowCollector<ChatChunk>,
    isReasoner: Boolean,
    emittedContent: Ref.BooleanRef,
) {
    when (val status = response.status.value) {
        200 -> Unit
        else -> {
            val rawBody = response.bodyAsText()
            // Uses the parsed provider message when one can be extracted, otherwise the raw body
            // text unchanged.
            val body = parseDeepSeekErrorMessage(rawBody) ?: rawBody
            // attempt is compared with maxAttempts - 1, so with maxAttempts 3, attempts 0 and 1
            // can retry and attempt 2 throws even on a retryable status.
            if (status in retryableStatuses && attempt.element < maxAttempts - 1) {
                if (status == 429) {
                    // Retry-After must be whole seconds of at least 1 and is capped at 30, so "45"
                    // gives 30000 ms; a missing, non-numeric or zero value leaves the existing
                    // delay.
                    response.headers["Retry-After"]?.toLongOrNull()?.takeIf { it >= 1 }?.let { secs ->
                        retryDelayMs.element = secs.coerceAtMost(30L) * 1000L
                    }
                }
                shouldRetry.element = true
                // Returns without touching the stream; the body has already been read as text
                // above.
                return
            }
            throw ProviderError.BadResponse(status, body)
        }
    }
    val channel = response.bodyAsChannel()
    val events = parseSseStream(channel)
    // Buffer tool calls across chunks (DeepSeek streams them incrementally)
    val toolCallAccumulator = mutableListOf<DeepSeekProvider.AccumulatedToolCall>()
    // Maps the provider's tool-call index to a dense list position in first-seen order, so indices
    // 0 and 2 become slots 0 and 1.
    val indexToSlot = mutableMapOf<Int, Int>()   // stream index → slot in toolCallAccumulator

    var finishReason: String? = null
    var sawDone = false
    events.collect { event ->
            if (event is SseEvent.Done) {
                // The Done marker is only recorded; collection carries on to the end of the
                // stream.
                sawDone = true
                return@collect
            }

            if (event !is SseEvent.Data) return@collect

            // A chunk with no choices or no delta is skipped entirely, including any finish reason
            // it carries.
            val delta = event.chunk.choices.firstOrNull()?.delta ?: return@collect
            // Keeps the last non-null finish reason, so a later chunk without one does not clear
            // it.
            finishReason = event.chunk.choices.firstOrNull()?.finishReason ?: finishReason

            if (isReasoner) {
                // Reasoning text is forwarded whenever it is non-null, even if it is empty.
                delta.reasoningContent?.let { emittedContent.element = true; flowCollector.emit(ChatChunk(delta = it, isReasoning = true)) }
                if (delta.content.isNotEmpty()) {
                    emittedContent.element = true
                    flowCollector.emit(ChatChunk(delta = delta.content, isReasoning = false))
                }
            } else {
                if (delta.content.isNotEmpty()) {
                    emittedContent.element = true
                    flowCollector.emit(ChatChunk(delta = delta.content))
                }
            }
            delta.toolCalls?.forEach { callDelta ->
                // Find existing slot by stream index, or allocate a new one
                val slot = indexToSlot.getOrPut(callDelta.index) {
                    val newSlot = toolCallAccumulator.size
                    toolCallAccumulator.add(DeepSeekProvider.AccumulatedToolCall())
                    newSlot
                }
                val acc = toolCallAccumulator[slot]
                // id and name are only overwritten by non-empty values, while argument fragments
                // are always appended, building the full JSON arguments string piece by piece.
                if (callDelta.id.isNotEmpty()) acc.id = callDelta.id
                callDelta.function?.let {
                    if (it.name.isNotEmpty()) acc.functionName = it.name
                    acc.argumentsBuilder.append(it.arguments)
                }
            }

            if (finishReason != null) {
                // Tool calls are sent as null rather than an empty list when none were streamed.
                val toolCalls = toolCallAccumulator
                    .map { it.toToolCallData(json) }
                    .takeIf { it.isNotEmpty() }
                flowCollector.emit(ChatChunk(
                    delta = "",
                    toolCalls = toolCalls,
                    done = true,
                ))
            }
        }
    // Without a Done marker, a closing done chunk is still sent so the consumer receives any
    // buffered tool calls.
    if (!sawDone) {
        flowCollector.emit(ChatChunk(
            delta = "",
            toolCalls = toolCallAccumulator
                .map { it.toToolCallData(json) }
                .takeIf { it.isNotEmpty() },
            done = true,
        ))
    }
}
