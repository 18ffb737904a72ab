/*
 * Two tool handlers turn JSON tool arguments into calls on the dispatcher's web service and wrap
 * the outcome in a ToolCallResult. Each one checks that the service is present, reads and trims
 * its required string argument, and clamps its numeric limit. It then calls the service inside a
 * try block that rethrows cancellation and turns any other failure into a logged error result.
 * Search hits are rendered as numbered text blocks, while fetched pages are returned unchanged.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.web.WebSearchService
import kotlinx.serialization.json.JsonObject

/** Hard ceiling on per-call result count. */
internal const val WEB_SEARCH_HARD_CAP: Int = 20

/** Default and upper bound for the number of characters returned by page_fetch. */
internal const val PAGE_FETCH_DEFAULT_MAX_CHARS: Int = 50_000

/**
 * `web_search(query, max_results=8)` — run a web search and return
 * title/url/snippet tuples as a numbered list, one block per hit.
 */
internal suspend fun ToolDispatcherImpl.handleWebSearch(
    arguments: JsonObject?,
): ToolCallResult {
    val ws = webService ?: return errorResult(
        "web_search is not wired on this build — no HttpClient was injected.",
    )
    val query = arguments?.stringOrNull("query")?.trim().orEmpty()
    if (query.isEmpty()) return errorResult("`query` is required")
    // A missing max_results falls back to 8, and any value is clamped, so 0 becomes 1 and 50
    // becomes 20.
    val maxResults = (arguments?.intOrNull("max_results") ?: 8)
        .coerceIn(1, WEB_SEARCH_HARD_CAP)

    return try {
        // A null result list is handled the same way as an empty one and reports no results.
        val results = ws.search(query, maxResults).orEmpty()
        if (results.isEmpty()) {
            ToolCallResult(content = listOf(ToolContent(text = "No results for: $query")))
        } else {
            ToolCallResult(
                content = listOf(
                    ToolContent(text = buildString {
                        append("Search results for: ").append(query).append("\n\n")
                        // Numbering starts at 1, and every hit ends with a blank line; the final
                        // trim removes the trailing one. Blank snippets are skipped, so no empty
                        // indented line appears.
                        results.forEachIndexed { idx, r ->
                            append(idx + 1).append(". ").append(r.title).append('\n')
                            append("   ").append(r.url).append('\n')
                            if (r.snippet.isNotBlank()) {
                                append("   ").append(r.snippet).append('\n')
                            }
                            append('\n')
                        }
                    }.trim())
                ),
            )
        }
    } catch (c: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled coroutine is not
        // reported as a failed call.
        throw c
    } catch (t: Throwable) {
        Logger.w("ToolDispatcher", "web_search failed: ${t.message}", t)
        // When the exception has no message, the class name is shown instead.
        errorResult("Search failed: ${t.message ?: t::class.simpleName}")
    }
}

/**
 * `page_fetch(url, max_chars=50000)` — fetch a URL and return its text
 * as produced by [WebSearchService.fetch].
 */
internal suspend fun ToolDispatcherImpl.handlePageFetch(
    arguments: JsonObject?,
): ToolCallResult {
    val ws = webService ?: return errorResult(
        "page_fetch is not wired on this build — no HttpClient was injected.",
    )
    val url = arguments?.stringOrNull("url")?.trim().orEmpty()
    if (url.isEmpty()) return errorResult("`url` is required")
    // The value is clamped to 1024..50000, so 500 becomes 1024 and 200000 becomes 50000; the
    // default is also the ceiling.
    val maxChars = (arguments?.intOrNull("max_chars") ?: PAGE_FETCH_DEFAULT_MAX_CHARS)
        .coerceIn(1024, PAGE_FETCH_DEFAULT_MAX_CHARS)

    return try {
        // A null body returns an error result directly from inside the try, without logging.
        val body = ws.fetch(url, maxChars) ?: return errorResult("Error: could not fetch $url")
        ToolCallResult(content = listOf(ToolContent(text = body)))
    } catch (c: kotlinx.coroutines.CancellationException) {
        throw c
    } catch (t: Throwable) {
        Logger.w("ToolDispatcher", "page_fetch failed: ${t.message}", t)
        errorResult("Fetch failed: ${t.message ?: t::class.simpleName}")
    }
}
