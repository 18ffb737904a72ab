/*
 * Builds a results-page URL from the trimmed, URL-encoded query and passes it through
 * proxiedSearchUrl. It fetches the page behind a rate limiter with a browser user agent and pulls
 * result links and snippets out of the HTML with regular expressions. Parsed lists are cached per
 * query and result count for SEARCH_TTL, so a repeated search does not go back to the network
 * while its entry is fresh.
 */
package com.seldaro.ai.web

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

/**
 * Web search through DuckDuckGo's HTML results page. The search host comes from the
 * `seldaro.web.search.url` system property when set (a local stand-in), else DuckDuckGo.
 */
class DuckDuckGoSearch(
    private val httpClient: HttpClient,
    private val baseUrl: String = System.getProperty(SEARCH_URL_PROPERTY) ?: DEFAULT_BASE_URL,
) {
    private val limiter = RateLimiter()
    private val cache = WebCache<List<SearchResult>>()

    /** Returns up to [maxResults] title/url/snippet rows; a non-2xx answer throws. */
    suspend fun search(query: String, maxResults: Int = 8): List<SearchResult> {
        // Example: "  Kotlin " with maxResults 8 gives the key "8|kotlin", so differences in case
        // or outer spaces share one entry. The request itself keeps the query's original case.
        val key = "$maxResults|${query.trim().lowercase()}"
        return cache.getOrLoad(key, WebCache.SEARCH_TTL) {
            val encoded = query.trim().encodeURLParameter()
            val url = proxiedSearchUrl("${baseUrl.trimEnd('/')}/html/?q=$encoded", encoded)
            // Only the HTTP call goes through the limiter; parsing and the cache lookup do not
            // wait on it.
            val response = limiter.gate {
                httpClient.get(url) { header(HttpHeaders.UserAgent, USER_AGENT) }
            }
            if (!response.status.isSuccess()) {
                // A search failure is reported with the same PageFetchException type that page
                // fetches use.
                throw PageFetchException("search returned HTTP ${response.status.value}")
            }
            // take runs after parseResults has removed duplicates, so the result holds up to
            // maxResults distinct URLs.
            parseResults(response.bodyAsText()).take(maxResults)
        }
    }

    /**
     * Titles and snippets are matched separately and paired by position, the i-th snippet with the
     * i-th title match. A title whose link is dropped still uses up its index, which keeps the
     * pairs aligned. If the page has fewer snippets than titles, the later results get an empty
     * snippet.
     */
    internal fun parseResults(html: String): List<SearchResult> {
        val snippets = SNIPPET_RE.findAll(html).map { it.groupValues[1] }.toList()
        return TITLE_RE.findAll(html).mapIndexedNotNull { i, m ->
            val url = resultUrl(decodeHtmlEntities(m.groupValues[1])) ?: return@mapIndexedNotNull null
            SearchResult(
                title = plain(m.groupValues[2]),
                url = url,
                snippet = snippets.getOrNull(i)?.let(::plain).orEmpty(),
            )
        }.distinctBy { normalizeUrl(it.url) }.toList()
    }

    // Result links may be redirect links that carry the target in `uddg`.
    private fun resultUrl(href: String): String? {
        val target = Regex("[?&]uddg=([^&]+)").find(href)?.groupValues?.get(1)?.decodeURLQueryComponent()
            ?: href
        // A protocol-relative link gets https; anything else that does not start with http or
        // https, such as a relative path, returns null and the result is skipped.
        val full = if (target.startsWith("//")) "https:$target" else target
        return full.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    }

    /**
     * Strips tags, decodes entities, then folds each run of whitespace into one space: "<b>a</b>\n
     * &amp; b" becomes "a & b".
     */
    private fun plain(fragment: String): String =
        decodeHtmlEntities(fragment.replace(Regex("<[^>]+>"), "")).replace(Regex("\\s+"), " ").trim()

    companion object {
        const val SEARCH_URL_PROPERTY = "seldaro.web.search.url"
        const val DEFAULT_BASE_URL = "https://html.duckduckgo.com"
        private const val USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 13_6) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/16.6 Safari/605.1.15"
        private val TITLE_RE = Regex("<a[^>]*class=\"[^\"]*result__a[^\"]*\"[^>]*href=\"([^\"]*)\"[^>]*>([\\s\\S]*?)</a>")
        private val SNIPPET_RE = Regex("<[a-z]+[^>]*class=\"[^\"]*result__snippet[^\"]*\"[^>]*>([\\s\\S]*?)</(?:a|div|td)>")
    }
}
