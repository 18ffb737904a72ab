package com.seldaro.ai.cli

import com.seldaro.ai.training.remote.RemoteChatEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Adapter: maps remote chat events to chat pieces for the shared collector. */
internal class RemoteChatPieceMapFlow(val src: Flow<RemoteChatEvent>) : Flow<ChatPiece> {
    override suspend fun collect(collector: FlowCollector<ChatPiece>) {
        // Each collect starts a new collection of src and emits one piece per event, in event
        // order.
        src.collect(RemoteChatPieceMapCollector(collector))
    }
}
