/*
 * Appends each streamed text piece to the shared builder and re-emits it as a non-final chat
 * chunk.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector

private class RegistryChatCollector(
    private val fullText: StringBuilder,
    private val flow: FlowCollector<ChatChunk>
) : FlowCollector<String> {
    override suspend fun emit(piece: String) {
        fullText.append(piece)
        flow.emit(ChatChunk(piece, null, false, null))
    }
}
