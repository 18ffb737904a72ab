package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Used when a model does not support tool calling but `chat()` received [tools].
 * The warning is emitted first, then all chunks from [downstream] are forwarded unchanged.
 */
internal suspend fun FlowCollector<ChatChunk>.emitWithoutToolsWarning(
    model: String,
    tools: List<ToolDefinition>,
    downstream: Flow<ChatChunk>
) {
    emit(ChatChunk("[Warning] Model '$model' does not support tool calling; ${tools.size} tool definition(s) were ignored."))
    // The warning always precedes the first downstream chunk, and downstream chunks are passed on
    // in their original order.
    downstream.collect { emit(it) }
}
