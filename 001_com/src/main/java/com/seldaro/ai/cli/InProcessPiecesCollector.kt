package com.seldaro.ai.cli

import kotlinx.coroutines.flow.FlowCollector

/** Wraps text emitted by the in-process model as chat pieces. */
internal class InProcessPiecesCollector(private val flow: FlowCollector<ChatPiece>) : FlowCollector<String> {
    /**
     * Each string becomes one Text piece as it arrives, with no buffering, splitting or filtering.
     */
    override suspend fun emit(value: String) { flow.emit(ChatPiece.Text(value)) }
}
