package com.seldaro.ai.web

/**
 * A single search result from a web search engine.
 */
data class SearchResult(
    val title: String,
    val url: String,
    val snippet: String
)
