/*
 * Passes searches straight to DuckDuckGoSearch, which keeps its own cache, and caches page fetches
 * here.
 */
package com.seldaro.ai.web

/** [WebSearchService] that searches with [ddg] and reads pages with [pageFetcher]. */
class DefaultWebSearchService(
    private val ddg: DuckDuckGoSearch,
    private val pageFetcher: PageFetcher,
) : WebSearchService {
    private val fetchCache = WebCache<String>()

    override suspend fun search(query: String, maxResults: Int): List<SearchResult> =
        ddg.search(query, maxResults)

    override suspend fun fetch(url: String, maxChars: Int): String =
        fetchCache.getOrLoad("$maxChars|$url", WebCache.FETCH_TTL) { pageFetcher.fetch(url, maxChars) }
}
