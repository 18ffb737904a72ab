package com.seldaro.ai.web

/**
 * Shared web-search interface.
 */
interface WebSearchService {

    /**
     * Performs a web search and returns structured results.
     */
    suspend fun search(query: String, maxResults: Int = 8): List<SearchResult>?

    /**
     * Fetches [url] and returns its content as text.
     */
    suspend fun fetch(url: String, maxChars: Int = 50_000): String?
}
