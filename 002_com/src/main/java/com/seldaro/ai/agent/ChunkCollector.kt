/*
 * Collects a streamed chat reply into refs shared with the caller. Each chunk's text is appended
 * and published to the agent loop as the running stream text. A refusal is classified once, and
 * the tool calls from the final chunk are kept.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ToolCallData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

private class ChunkCollector(
    private val accumulatedContent: Ref.ObjectRef<String>,
    private val agentLoop: AgentLoop,
    private val turnRefusal: Ref.ObjectRef<ProviderRefusal?>,
    private val lastToolCalls: Ref.ObjectRef<List<ToolCallData>?>
) : FlowCollector<ChatChunk> {
    override suspend fun emit(value: ChatChunk) {
        // Throws if the turn was cancelled, before any shared ref is changed.
        currentCoroutineContext().ensureActive()
        accumulatedContent.element += value.content
        agentLoop._currentStreamText.value = accumulatedContent.element
        // Classification reruns on every chunk until it returns non-null, so the first refusal
        // found is kept.
        if (turnRefusal.element == null) {
            turnRefusal.element = ProviderRefusals.classify(
                finishReason  = value.finishReason,
                content       = accumulatedContent.element
            )
        }
        val chunkCalls = value.toolCalls
        if (value.done && chunkCalls != null) {
            lastToolCalls.element = chunkCalls
        }
    }
}
