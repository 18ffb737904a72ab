package com.seldaro.ai.web

/**
 * Outcome of a web research run.
 */
data class ResearchResult(
    val answer: String,
    val citations: List<Citation>,
    val subQueries: List<String>,
    val sourcesConsidered: Int,
    val usedLocalOnly: Boolean,
    val semanticReranked: Boolean = false,
    val gapFilled: Boolean = false
)
