/*
 * Generates one image from the text of the last user message and emits it as a single done chunk
 * with that media attached.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun GeminiProvider.emitImageChunks(
    flow: FlowCollector<ChatChunk>,
    messages: List<ChatMessage>,
    model: String,
) {
    val prompt = messages.filterIsInstance<ChatMessage.User>().lastOrNull()?.content.orEmpty()
    val media = generateImage(prompt, model)
    flow.emit(ChatChunk(done = true, attachments = listOf(media)))
}
