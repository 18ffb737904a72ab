/*
 * Turns a stream of server-sent chat events into ChatChunk emissions on the wrapped collector. For
 * each ordinary event, only the first choice is read. Text deltas are forwarded at once, while
 * tool-call fragments are merged into accumulators kept in the shared list and map. The refs, list
 * and map belong to the caller and are changed in place, so the caller can inspect them after
 * collection. Only the [DONE] marker reaches the closing chunk with done set to true.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.internal.Ref

/**
 * Collects streamed OpenAI chat events: forwards text deltas, accumulates tool-call fragments
 * by their response index, and emits a final chunk with the completed tool calls on `[DONE]`.
 */
internal class SseChatCollector(
    private val sawDone: Ref.BooleanRef,
    private val finishReason: Ref.ObjectRef<String?>,
    private val flow: FlowCollector<ChatChunk>,
    private val accumulatedToolCalls: MutableList<OpenAIProvider.AccumulatedToolCall>,
    private val provider: OpenAIProvider,
    private val indexToSlot: MutableMap<Int, Int>,
    private val emittedContent: Ref.BooleanRef
) : FlowCollector<SseEvent> {
    override suspend fun emit(sseEvent: SseEvent) {
        // Once the collecting coroutine is cancelled, every later event is ignored and nothing
        // more is emitted.
        if (!currentCoroutineContext().isActive) return
        val data = sseEvent.data
        if (data.isEmpty()) return
        if (data == "[DONE]") {
            sawDone.element = true
            // finishReason was recorded from earlier events, so a content_filter finish adds a
            // notice just before the final chunk.
            if (finishReason.element == "content_filter") {
                flow.emit(ChatChunk(content = "[Response filtered by content policy]"))
            }
        } else {
            val event = try {
                provider.json.parseToJsonElement(data).jsonObject
            } catch (_: Exception) {
                return
            }
            val choices = event["choices"]?.jsonArray ?: return
            if (choices.isEmpty()) return
            val choice = choices[0].jsonObject
            val finish = choice["finish_reason"]?.jsonPrimitive?.content
            // A missing or empty finish_reason keeps the previous value, so the last non-empty one
            // wins.
            if (!finish.isNullOrEmpty()) finishReason.element = finish
            val delta = choice["delta"]?.jsonObject ?: return
            val content = delta["content"]?.jsonPrimitive?.contentOrNull ?: ""
            val toolCallsArray = delta["tool_calls"]?.jsonArray
            if (toolCallsArray != null) {
                for (tc in toolCallsArray) {
                    val tcObj = tc.jsonObject
                    val responseIndex = tcObj["index"]?.jsonPrimitive?.int ?: 0
                    // Slots are assigned in order of first appearance, and a missing index counts
                    // as 0. For example, indices 0 and then 2 get slots 0 and 1, and later
                    // fragments with index 2 go to slot 1.
                    val slot = indexToSlot.getOrPut(responseIndex) {
                        accumulatedToolCalls.add(OpenAIProvider.AccumulatedToolCall(responseIndex))
                        accumulatedToolCalls.size - 1
                    }
                    val acc = accumulatedToolCalls[slot]
                    tcObj["id"]?.jsonPrimitive?.content?.let { acc.id = it }
                    tcObj["type"]?.jsonPrimitive?.content?.let { acc.type = it }
                    tcObj["function"]?.jsonObject?.let { func ->
                        func["name"]?.jsonPrimitive?.content?.let { acc.functionName = it }
                        // Argument pieces are appended in arrival order, while id, type and name
                        // are overwritten by their latest value.
                        func["arguments"]?.jsonPrimitive?.content?.let { acc.argumentsBuffer.append(it) }
                    }
                }
            }
            if (content.isNotEmpty()) {
                flow.emit(ChatChunk(content = content, done = false))
                emittedContent.element = true
            }
            return
        }
        // If no tool call was accumulated, toolCalls is null rather than an empty list.
        val completedToolCalls = accumulatedToolCalls.map { it.toToolCallData(provider.json) }
        flow.emit(
            ChatChunk(
                content = "",
                toolCalls = completedToolCalls.takeIf { it.isNotEmpty() },
                done = true
            )
        )
    }
}
