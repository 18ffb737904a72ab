/*
 * Describes one search hit by path, an optional line range and snippet, its match type and its
 * score.
 */
package com.seldaro.ai.indexer

data class HybridSearchResult(
    val fullPath: String,
    val relativePath: String,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val snippet: String? = null,
    val matchType: SemanticMatchType,
    val score: Double
)
