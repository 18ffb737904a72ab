/*
 * Folds a provider's chunk flow into StreamEvents in one pass. Text deltas are forwarded at once,
 * tool calls are buffered until the upstream completes, and the text seen so far is fed to the
 * refusal classifier on every chunk.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ToolCallData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** One event of an agent turn's stream: text as it arrives, the turn's tool calls, a refusal. */
sealed class StreamEvent {
    data class TextDelta(val delta: String) : StreamEvent()
    data class ToolCallsComplete(val toolCalls: List<ToolCallData>) : StreamEvent()
    data class Refusal(val refusal: ProviderRefusal) : StreamEvent()
}

/**
 * A provider's chat chunks as stream events: each chunk's text, one refusal when a finish reason
 * names one, and after the last chunk the turn's tool calls (streaming providers hand each call
 * in its own chunk; others list them on the done chunk). The agent loop and sub-agents read a turn so.
 */
fun Flow<ChatChunk>.streamEvents(): Flow<StreamEvent> = flow {
    var text = ""
    var refused = false
    val calls = mutableListOf<ToolCallData>()
    collect { chunk ->
        if (chunk.text.isNotEmpty()) {
            // The accumulated text is what ProviderRefusals.classify sees, so a refusal can be
            // detected from text spread over several chunks.
            text += chunk.text
            emit(StreamEvent.TextDelta(chunk.text))
        }
        chunk.toolCall?.let { calls += it }
        if (chunk.done) chunk.toolCalls?.let { calls += it }
        // Once a refusal is emitted, classification stops, so a stream yields at most one Refusal
        // event.
        if (!refused) ProviderRefusals.classify(chunk.finishReason, text)?.let {
            refused = true
            emit(StreamEvent.Refusal(it))
        }
    }
    // Emitted once, after the last chunk, and only when some call was collected. Calls from
    // per-chunk toolCall and from the done chunk's toolCalls are appended in arrival order.
    if (calls.isNotEmpty()) emit(StreamEvent.ToolCallsComplete(calls))
}
