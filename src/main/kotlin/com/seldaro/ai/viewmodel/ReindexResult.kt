package com.seldaro.ai.viewmodel

/** Outcome of a reindex request. */
sealed class ReindexResult {
    data object Started : ReindexResult()
    /**
     * Skipped and Failed each carry a reason; Started carries none.
     */
    data class Skipped(val reason: String) : ReindexResult()
    data class Failed(val reason: String) : ReindexResult()
}
