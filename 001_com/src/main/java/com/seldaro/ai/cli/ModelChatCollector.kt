/*
 * Folds chat pieces into caller-owned state. Backend labels update the shared ref, and all text
 * goes to the transcript. In JSON mode, text also builds up in pending until it is flushed as a
 * delta event. Pending text below the flush threshold is not emitted here.
 */
package com.seldaro.ai.cli

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ModelChatCollector(
    private val backend: Ref.ObjectRef<String>,
    private val text: StringBuilder,
    private val io: TrainingCommandIo,
    private val pending: StringBuilder,
) : FlowCollector<ChatPiece> {
    override suspend fun emit(piece: ChatPiece) {
        // A Backend piece with a null label keeps the earlier backend value rather than clearing
        // it.
        when (piece) {
            is ChatPiece.Backend -> backend.element = piece.label ?: backend.element
            is ChatPiece.Text -> {
                text.append(piece.text)
                if (io.json) {
                    pending.append(piece.text)
                    // Flush buffered text as a JSON delta event on a newline or once 48 chars are pending.
                    if (pending.contains('\n') || pending.length >= 48) {
                        io.event(buildJsonObject { put("delta", pending.toString()) })
                        pending.clear()
                    }
                }
            }
        }
    }
}
