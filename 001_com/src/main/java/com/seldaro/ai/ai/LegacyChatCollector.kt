/*
 * Relays each llama token as a non-final chat chunk and adds its text to the shared builder; the
 * done token instead yields one empty final chunk.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.llama.LlamaToken
import kotlinx.coroutines.flow.FlowCollector

private class LegacyChatCollector(
    private val tools: List<ToolDefinition>,
    private val fullText: StringBuilder,
    private val flow: FlowCollector<ChatChunk>
) : FlowCollector<LlamaToken> {
    override suspend fun emit(token: LlamaToken) {
        if (token.done) {
            // Tool calls are parsed from the full text only when tools exist; an empty result
            // becomes null and keeps the token's own finish reason.
            val toolCalls = if (tools.isNotEmpty()) parseToolCalls(fullText.toString()) else null
            flow.emit(ChatChunk("", toolCalls?.takeIf { it.isNotEmpty() }, true,
                if (!toolCalls.isNullOrEmpty()) "tool_calls" else token.finishReason))
        } else {
            fullText.append(token.text)
            flow.emit(ChatChunk(token.text, null, false, null))
        }
    }
}
