/*
 * Turns a stream of server-sent events from a chat completion into ChatChunk values pushed to a
 * downstream collector. Each event's JSON payload is parsed, and reasoning text and content tokens
 * are forwarded at once. Tool-call fragments are merged into accumulators keyed by their response
 * index. State lives in references and collections passed in by the caller (done flag, finish
 * reason, emitted-content flag, accumulators, index map), so they can be read after collection
 * ends. The "[DONE]" marker triggers a final chunk carrying any assembled tool calls.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.internal.Ref

private class ChatEventCollector(
    private val sawDone: Ref.BooleanRef,
    private val finishReason: Ref.ObjectRef<String?>,
    private val flow: FlowCollector<ChatChunk>,
    private val accumulatedToolCalls: MutableList<DeepSeekProvider.AccumulatedToolCall>,
    private val provider: DeepSeekProvider,
    private val isReasoner: Boolean,
    private val emittedContent: Ref.BooleanRef,
    private val indexToSlot: MutableMap<Int, Int>,
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // Stops handling events once the coroutine is cancelled, so nothing more is emitted
        // downstream.
        if (!currentCoroutineContext().isActive) return
        val data = value.data
        if (data.isEmpty()) return

        if (data == "[DONE]") {
            sawDone.element = true
            val fr = finishReason.element
            // finishReason holds the last non-empty finish_reason seen before the marker, and only
            // "content_filter" adds a notice token before the terminal chunk.
            if (fr == "content_filter") {
                flow.emit(
                    ChatChunk(
                        token = "[Response filtered by content policy]",
                    ),
                )
            }
            // toolCalls stays null rather than an empty list when no fragment arrived.
            val calls = if (accumulatedToolCalls.isNotEmpty()) {
                accumulatedToolCalls.map { it.toToolCallData(provider.json) }
            } else {
                null
            }
            flow.emit(ChatChunk(token = "", done = true, toolCalls = calls))
            return
        }

        // Malformed JSON events are dropped silently instead of failing the stream.
        val chunk = try {
            provider.json.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            null
        } ?: return

        // The reasoning token count is only logged, never emitted as a chunk.
        if (isReasoner) {
            val ct = chunk["usage"]?.jsonObject
                ?.get("completion_tokens_details")?.jsonObject
                ?.get("reasoning_tokens")?.jsonPrimitive
                ?.int
            if (ct != null) {
                Logger.d("DeepSeekProvider", "reasoning tokens: $ct")
            }
        }

        // Only the first choice is read, and finish_reason is recorded even when delta is absent.
        val choices = chunk["choices"]?.jsonArray ?: return
        if (choices.isEmpty()) return
        val choice0 = choices[0].jsonObject
        val finish = choice0["finish_reason"]?.jsonPrimitive?.content
        if (!finish.isNullOrEmpty()) finishReason.element = finish
        val delta = choice0["delta"]?.jsonObject ?: return

        val reasoning = delta["reasoning_content"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (reasoning.isNotEmpty()) {
            flow.emit(ChatChunk(token = "[Reasoning] $reasoning", done = false))
            emittedContent.element = true
        }

        val token = delta["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val tcArray = delta["tool_calls"]?.jsonArray
        tcArray?.forEach { tc ->
            val tcObj = tc.jsonObject
            // A missing index counts as 0. Indexes 2 then 0 get slots 0 and 1 in arrival order,
            // and later index-2 fragments reuse slot 0. id, type and name overwrite earlier
            // values, while arguments concatenate.
            val responseIndex = tcObj["index"]?.jsonPrimitive?.int ?: 0
            // Each response-side tool-call index gets its own accumulation slot
            val slot = indexToSlot.getOrPut(responseIndex) {
                accumulatedToolCalls += DeepSeekProvider.AccumulatedToolCall()
                accumulatedToolCalls.size - 1
            }
            val acc = accumulatedToolCalls[slot]
            tcObj["id"]?.jsonPrimitive?.content?.let { acc.id = it }
            tcObj["type"]?.jsonPrimitive?.content?.let { acc.type = it }
            val fn = tcObj["function"]?.jsonObject
            if (fn != null) {
                fn["name"]?.jsonPrimitive?.content?.let { acc.functionName = it }
                fn["arguments"]?.jsonPrimitive?.content?.let { acc.argumentsBuffer.append(it) }
            }
        }

        // Tool calls are accumulated before this return, so a delta with only tool_calls still
        // records them without setting emittedContent.
        if (token.isEmpty()) return
        flow.emit(ChatChunk(token = token, done = false))
        emittedContent.element = true
    }
}
