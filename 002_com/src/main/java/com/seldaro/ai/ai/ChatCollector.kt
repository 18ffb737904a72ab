/*
 * Turns a stream of server-sent events from a chat completion endpoint into ChatChunk values for a
 * downstream collector. Each event's data is parsed as JSON, and text deltas are passed on at
 * once. Tool-call fragments are merged into shared AccumulatedToolCall slots keyed by their
 * response index. The refs and collections passed in are shared with the caller, which can read
 * whether the terminator arrived, the last finish reason and whether any text went out. Only the
 * "[DONE]" event flushes the gathered tool calls, in one final chunk marked complete.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.ai.GroqProvider.AccumulatedToolCall
import com.seldaro.ai.platform.Logger
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private class ChatCollector(
        private val sawDone: Ref.BooleanRef,
        private val finishReason: Ref.ObjectRef<String?>,
        private val collector: FlowCollector<ChatChunk>,
        private val accumulatedToolCalls: MutableList<AccumulatedToolCall>,
        private val provider: GroqProvider,
        private val indexToSlot: MutableMap<Int, Int>,
        private val emittedContent: Ref.BooleanRef
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // Once the coroutine is no longer active, events are dropped silently instead of being
        // processed.
        if (!coroutineContext.isActive) return
        val data = value.data
        if (data.isEmpty()) return

        // A content_filter reason recorded from an earlier event adds a notice chunk ahead of the
        // final one.
        if (data == "[DONE]") {
            sawDone.element = true
            // Notify user if response was content-filtered
            if (finishReason.element == "content_filter") {
                collector.emit(
                        ChatChunk("[Response filtered by content policy]"))
            }
            // Emit accumulated tool calls if any
            val finalToolCalls =
                    if (accumulatedToolCalls.isNotEmpty()) {
                        accumulatedToolCalls.map { it.toToolCallData(provider.json) }
                    } else null

            // toolCalls stays null, not an empty list, when no fragments arrived.
            collector.emit(
                    ChatChunk(
                            text = "",
                            toolCalls = finalToolCalls,
                            isComplete = true
                    )
            )
            return
        }

        val json =
                try {
                    provider.json.parseToJsonElement(data).jsonObject
                } catch (_: Exception) {
                    // Lines that fail to parse are skipped without ending the stream.
                    return
                }

        // Extract Groq timing metadata
        val xGroqUsage = json["x_groq"]?.jsonObject?.get("usage")?.jsonObject
        if (xGroqUsage != null) {
            val queueTime = xGroqUsage["queue_time"]?.jsonPrimitive?.double
            // Long queue times are only logged and never change what is emitted.
            if (queueTime != null && queueTime > 1.0) {
                Logger.d(
                    "GroqProvider",
                    "High queue time: ${queueTime}s — server may be busy"
                )
            }
        }

        val choices = json["choices"]?.jsonArray ?: return
        if (choices.isEmpty()) return

        // Only the first choice is read.
        val choice = choices[0].jsonObject

        // Capture finish_reason (content-filtered responses)
        choice["finish_reason"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }?.let {
            finishReason.element = it
        }

        val delta = choice["delta"]?.jsonObject ?: return

        val content = delta["content"]?.jsonPrimitive?.contentOrNull ?: ""
        val toolCallsElement = delta["tool_calls"]?.jsonArray

        // Accumulate tool call chunks — use index→slot map for parallel tool calls
        if (toolCallsElement != null) {
            for (tc in toolCallsElement) {
                val tcObj = tc.jsonObject
                // A fragment without an index is treated as index 0.
                val responseIndex = tcObj["index"]?.jsonPrimitive?.int ?: 0
                // Each new response index claims the next free slot, so indices 0 then 2 map to
                // slots 0 and 1, and parallel calls stay apart. Later fragments for the same index
                // reuse that slot.
                val slot = indexToSlot.getOrPut(responseIndex) {
                    accumulatedToolCalls.add(AccumulatedToolCall())
                    accumulatedToolCalls.size - 1
                }
                val acc = accumulatedToolCalls[slot]
                // id, type and name are overwritten by later fragments, while argument pieces are
                // appended in arrival order.
                tcObj["id"]?.jsonPrimitive?.content?.let { acc.id = it }
                tcObj["type"]?.jsonPrimitive?.content?.let { acc.type = it }

                val function = tcObj["function"]?.jsonObject
                if (function != null) {
                    function["name"]?.jsonPrimitive?.content?.let {
                        acc.functionName = it
                    }
                    function["arguments"]?.jsonPrimitive?.content?.let {
                        acc.argumentsBuffer.append(it)
                    }
                }
            }
        }

        // Emit content pieces as they come in
        if (content.isNotEmpty()) {
            collector.emit(ChatChunk(text = content, isComplete = false))
            // Marks that at least one text piece reached the collector.
            emittedContent.element = true
        }
    }
}
