package com.seldaro.ai.cli

/**
 * A piece of chat output: either a chunk of text or the label of the backend
 * that served it (if known).
 */
sealed interface ChatPiece {
    data class Text(val text: String) : ChatPiece
    /**
     * A null label means the backend is unknown; consumers must handle null.
     */
    data class Backend(val label: String?) : ChatPiece
}
