package com.seldaro.ai.cli

/**
 * A piece of chat output: either a chunk of text (with `final` on the last one) or the label
 * of the backend that served it (if known).
 */
sealed interface ChatPiece {
    data class Delta(val text: String, val final: Boolean) : ChatPiece
    /**
     * A null label means the backend is unknown; consumers must handle null.
     */
    data class Backend(val backend: String?) : ChatPiece
}
