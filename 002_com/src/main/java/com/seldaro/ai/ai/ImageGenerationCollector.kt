/*
 * Produces an image reply by sending the last user message's text, or an empty prompt, to the
 * provider's image generation and emitting the result as one completed chunk.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector

internal class ImageGenerationCollector(
    private val provider: OpenAIProvider,
    private val messages: List<ChatMessage>,
    private val model: String
) {
    suspend fun emitImage(flow: FlowCollector<ChatChunk>) {
        val lastUser = messages.filterIsInstance<ChatMessage.User>().lastOrNull()
        val prompt = lastUser?.content.orEmpty()
        val media = provider.generateImage(prompt, model)
        flow.emit(ChatChunk(isComplete = true, attachments = listOf(media)))
    }
}
