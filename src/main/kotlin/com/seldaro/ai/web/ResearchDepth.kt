package com.seldaro.ai.web

/**
 * Research depth controlling how thorough the agent is.
 * Higher depth = more sub-queries, more candidate sources, and optional gap-fill.
 */
enum class ResearchDepth(
    val subQueryCap: Int,
    val candidateCap: Int,
    val topK: Int,
    val perSourceChars: Int,
    val gapFill: Boolean = false
) {
    QUICK(2, 6, 3, 6000),
    STANDARD(4, 8, 5, 8000),
    DEEP(5, 10, 6, 8000, gapFill = true);

    companion object {
        fun resolve(arg: String?, hint: ResearchDepth? = null): ResearchDepth {
            // Case and surrounding whitespace are ignored. Null or an unknown value falls back to
            // hint, then STANDARD.
            return when (arg?.trim()?.lowercase()) {
                "quick" -> QUICK
                "deep" -> DEEP
                "standard" -> STANDARD
                else -> hint ?: STANDARD
            }
        }
    }
}
