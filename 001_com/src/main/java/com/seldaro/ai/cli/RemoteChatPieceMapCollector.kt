/*
 * Translates each remote chat event into a chat piece and forwards it downstream. Opened and
 * Completed both become backend pieces, and Delta becomes text.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.training.remote.RemoteChatEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteChatPieceMapCollector(private val collector: FlowCollector<ChatPiece>) : FlowCollector<RemoteChatEvent> {
    override suspend fun emit(value: RemoteChatEvent) {
        val piece = when (value) {
            is RemoteChatEvent.Opened -> ChatPiece.Backend(value.backend)
            is RemoteChatEvent.Delta -> ChatPiece.Text(value.text)
            is RemoteChatEvent.Completed -> ChatPiece.Backend(value.backend)
        }
        // Exactly one piece goes downstream per event.
        collector.emit(piece)
    }
}
