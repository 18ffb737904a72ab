package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolCallData

/** One event of an agent turn's stream: text as it arrives, the turn's tool calls, a refusal. */
sealed class StreamEvent {
    data class TextDelta(val delta: String) : StreamEvent()
    data class ToolCallsComplete(val toolCalls: List<ToolCallData>) : StreamEvent()
    data class Refusal(val refusal: ProviderRefusal) : StreamEvent()
}
