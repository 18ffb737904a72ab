/*
 * Folds one streamed response into three caller-owned Ref holders: text is appended per chunk, the
 * first refusal found is kept, and tool calls come from a done chunk; the caller reads them after
 * collection ends.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ToolCallData
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Accumulates one streamed provider response into the caller's running state.
 */
internal class SubAgentRunnerExecuteLoopCollector(
    private val accumulated: Ref.ObjectRef<String>,
    private val refused: Ref.ObjectRef<ProviderRefusal?>,
    private val toolCalls: Ref.ObjectRef<List<ToolCallData>?>,
) : FlowCollector<ChatChunk> {
    override suspend fun emit(chunk: ChatChunk) {
        // Check for cancellation on every chunk.
        currentCoroutineContext().ensureActive()
        accumulated.element = accumulated.element + chunk.content
        // Classifies the whole text so far on each chunk until a refusal is found, which then
        // sticks.
        if (refused.element == null) {
            refused.element = ProviderRefusals.classify(chunk.finishReason, accumulated.element)
        }
        if (chunk.done && chunk.toolCalls != null) toolCalls.element = chunk.toolCalls
    }
}
