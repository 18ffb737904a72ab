package com.seldaro.ai.engine

/** One piece of related code offered to the model before a completion, ranked by [relevanceScore]. */
data class ContextSnippet(
    val filePath: String,
    val content: String,
    val symbolName: String?,
    val relevanceScore: Float,
)
