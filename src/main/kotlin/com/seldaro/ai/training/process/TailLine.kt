package com.seldaro.ai.training.process

/**
 * One line read during a tail scan, with its [startOffset] and [endOffset].
 */
data class TailLine(
    val text: String,
    val startOffset: Long,
    val endOffset: Long,
    val truncated: Boolean,
)
