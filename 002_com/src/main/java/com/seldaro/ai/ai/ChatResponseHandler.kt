package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.internal.Ref

/** Handles the HTTP response for a single chat request, emitting chunks or scheduling a retry. */
internal suspend fun GroqProvider.handleChatResponse(
    response: HttpResponse,
    retryableStatuses: Set<Int>,
    attempt: Ref.IntRef,
    maxAttempts: Int,
    retryDelayMs: Ref.LongRef,
    shouldRetry: Ref.BooleanRef,
    flowCollector: FlowCollector<ChatChunk>,
    emittedContent: Ref.BooleanRef,
) {
        val code = response.status.value
        // Groq's per-request trace id.
        response.headers["x-groq-id"]?.let { Logger.i("GroqProvider", "x-groq-id: $it") }
        // Only a successful (200) response gets to stream. Anything else is either retried
        // or turned into a ProviderError right here.
        if (code != 200) {
            val raw = response.bodyAsText()
            // If no message can be parsed, the raw body text is used as the error message.
            val msg = parseGroqErrorMessage(raw) ?: raw
            // Retry only while another attempt remains. With maxAttempts = 3, attempts 0 and 1 may
            // retry, and attempt 2 throws instead.
            if (code in retryableStatuses && attempt.element < maxAttempts - 1) {
                // On 429, a Retry-After of at least one second (capped at 30) sets the retry delay.
                if (code == 429) {
                    // A Retry-After of "5" gives 5000 ms and "120" is capped to 30000 ms. A value
                    // of 0, or one that isn't a whole number, leaves the current delay unchanged.
                    response.headers["Retry-After"]?.toLongOrNull()
                        ?.takeIf { it >= 1 }
                        ?.let { retryDelayMs.element = it.coerceAtMost(30L) * 1000 }
                }
                // The caller reads this flag and repeats the request, so return here rather than
                // throw.
                shouldRetry.element = true
                return
            }
            throw ProviderError.BadResponse(code, msg)
        }

        val channel: ByteReadChannel = response.bodyAsChannel()
        val events = channel.parseSseStream()

        // Heads of the parallel tool-call array we're accumulating across deltas.
        val pending = mutableListOf<GroqProvider.AccumulatedToolCall>()
        // Map Groq's per-delta `index` to the slot in `pending`.
        val indexToSlot = mutableMapOf<Int, Int>()
        var finishReason: String? = null
        var sawDone = false

        events.collect { event ->
            when {
                event.isDone -> {
                    sawDone = true
                    flowCollector.emit(ChatChunk("", pending.map { it.toToolCallData(json) }.ifEmpty { null }, true))
                }
                // Events that are neither "[DONE]" nor JSON are skipped.
                event.json == null -> return@collect
                else -> {
                    val root = event.json ?: return@collect
                    val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject ?: return@collect
                    val delta = choice["delta"]?.jsonObject
                    val contentDelta = delta?.get("content")?.jsonPrimitive?.contentOrNull
                    if (!contentDelta.isNullOrEmpty()) {
                        // Flag that real text has been streamed.
                        emittedContent.element = true
                        flowCollector.emit(ChatChunk(contentDelta))
                    }

                    val toolCallsArr = delta?.get("tool_calls")?.jsonArray
                    if (toolCallsArr != null) {
                        for (t in toolCallsArr) {
                            val obj = t.jsonObject
                            // A tool call with no index is treated as index 0, so its fragments
                            // merge into the first slot.
                            val idx = obj["index"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
                            // The first delta for an index creates its slot and records its id.
                            // Later deltas for that index fill in the name and add argument
                            // fragments in arrival order.
                            val slot = indexToSlot.getOrPut(idx) {
                                pending += GroqProvider.AccumulatedToolCall().also { accToolCall ->
                                    obj["id"]?.jsonPrimitive?.contentOrNull?.let { accToolCall.id = it }
                                }
                                pending.size - 1
                            }
                            val fn = obj["function"]?.jsonObject
                            if (fn != null) {
                                fn["name"]?.jsonPrimitive?.contentOrNull
                                    ?.let { pending[slot].name = it }
                                fn["arguments"]?.jsonPrimitive?.contentOrNull
                                    ?.let { pending[slot].arguments += it }
                            }
                        }
                    }

                    // If several deltas carry a finish_reason, the last one wins.
                    choice["finish_reason"]?.jsonPrimitive?.contentOrNull
                        ?.let { finishReason = it }
                }
            }
        }

        // When the stream closes without a "[DONE]" event, still emit a final chunk
        // carrying the accumulated tool calls.
        if (!sawDone) {
            // No accumulated calls gives null rather than an empty list.
            val accumulatedCalls = pending.map { it.toToolCallData(json) }.ifEmpty { null }
            flowCollector.emit(ChatChunk("", accumulatedCalls, true))
        }
}
