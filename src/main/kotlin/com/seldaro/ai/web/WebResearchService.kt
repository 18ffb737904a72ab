/*
 * Answers a question from the web in stages that hand lists along: a chat reply is parsed into
 * queries, their search hits are merged by normalized URL, optionally reordered by embedding
 * similarity, fetched until enough pages have text, and sent back to the model as numbered
 * sources. Each stage catches its own failures and falls back, to the question itself, to search
 * order or to skipping a page. The run fails only when nothing is found or nothing can be read. A
 * source's position in the sources list is its citation number, so the answer text and the
 * citations stay in step.
 */
package com.seldaro.ai.web

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.platform.Logger
import kotlin.math.sqrt
import kotlinx.coroutines.flow.fold
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Web research: the model splits the question into sub-queries, each is searched, the candidate
 * pages are ranked (by meaning when an embedding provider is available), the best are read, and the
 * model writes an answer citing them as [n]. At [ResearchDepth.DEEP] one gap-fill round searches
 * what the first answer left open and the answer is written again.
 */
class WebResearchService(
    private val webSearch: WebSearchService,
    private val embeddings: EmbeddingProviderRegistry? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Any exception from the steps, including the two thrown below, comes back as a failed Result
     * rather than escaping.
     */
    suspend fun research(question: String, provider: AIProvider, model: String, depth: ResearchDepth): Result<ResearchResult> =
        runCatching {
            val subQueries = planQueries(question, provider, model, depth.subQueryCap)
            val candidates = searchAll(subQueries, depth.candidateCap)
            if (candidates.isEmpty()) throw IllegalStateException("the web search found nothing for this question")
            val (ranked, reranked) = rank(question, candidates)
            // This list is mutable because the gap-fill round appends to it. Earlier sources keep
            // their numbers; with five first-round sources, two extra ones become [6] and [7].
            val sources = read(ranked, depth.topK, depth.perSourceChars).toMutableList()
            if (sources.isEmpty()) throw IllegalStateException("none of the found pages could be read")
            var answer = synthesize(question, sources, provider, model)
            var gapFilled = false
            // This counts candidates after the cap. Gap-fill candidates are added only when at
            // least one of them was read.
            var considered = candidates.size
            if (depth.gapFill) {
                // The reply is cut to two queries even if the model returns more.
                val gaps = ask(provider, model, GAP_PROMPT.format(question, answer)).let(::parseQueries).take(2)
                // Only pages that were actually read are excluded, so first-round candidates that
                // were never read can come back here.
                val seen = sources.map { normalizeUrl(it.first.url) }.toSet()
                val extra = searchAll(gaps, depth.candidateCap).filter { normalizeUrl(it.url) !in seen }
                val more = read(extra, 2, depth.perSourceChars)
                if (more.isNotEmpty()) {
                    considered += extra.size
                    sources += more
                    answer = synthesize(question, sources, provider, model)
                    gapFilled = true
                }
            }
            ResearchResult(
                answer = answer.trim(),
                citations = sources.mapIndexed { i, (hit, _) -> Citation(i + 1, hit.url, hit.title) },
                subQueries = subQueries,
                sourcesConsidered = considered,
                usedLocalOnly = !provider.requiresApiKey,
                semanticReranked = reranked,
                gapFilled = gapFilled,
            )
        }

    /** Up to [cap] search queries from the model, or the question itself when it gives none. */
    private suspend fun planQueries(question: String, provider: AIProvider, model: String, cap: Int): List<String> {
        // A failed chat or an unparseable reply both fall back to the question as the only query.
        // With cap 3 and five planned queries, three are kept.
        val planned = runCatching { parseQueries(ask(provider, model, PLAN_PROMPT.format(cap, question))) }.getOrDefault(emptyList())
        return planned.ifEmpty { listOf(question) }.take(cap)
    }

    /** The first JSON array of strings in [reply]. */
    private fun parseQueries(reply: String): List<String> {
        val start = reply.indexOf('[')
        val end = reply.lastIndexOf(']')
        // The span runs from the first '[' to the last ']', so prose around the array is ignored.
        // For "Sure: [\"a\",\"b\"]", the span is ["a","b"].
        if (start < 0 || end <= start) return emptyList()
        val array = runCatching { json.parseToJsonElement(reply.substring(start, end + 1)) as? JsonArray }.getOrNull() ?: return emptyList()
        // Objects, nested arrays, JSON null and blank strings are dropped, and duplicates keep
        // their first position. A number such as 42 becomes "42".
        return array.mapNotNull { (it as? JsonPrimitive)?.contentOrNullSafe()?.trim()?.takeIf(String::isNotEmpty) }.distinct()
    }

    /** Results of every query, one per page, at most [cap]. */
    private suspend fun searchAll(queries: List<String>, cap: Int): List<SearchResult> {
        // Insertion order keeps the search order, and putIfAbsent lets the earliest query's hit
        // stand for a URL. A query whose search fails adds nothing.
        val byUrl = LinkedHashMap<String, SearchResult>()
        for (q in queries) {
            val hits = runCatching { webSearch.search(q) }.getOrNull().orEmpty()
            for (hit in hits) byUrl.putIfAbsent(normalizeUrl(hit.url), hit)
        }
        // The cap is applied after merging, so earlier queries fill it first.
        return byUrl.values.take(cap)
    }

    /** Candidates closest in meaning to [question] first; search order when no embedder answers. */
    private suspend fun rank(question: String, candidates: List<SearchResult>): Pair<List<SearchResult>, Boolean> {
        // With no registry, no active embedder, or an error, the candidates stay in search order.
        val embedder = runCatching { embeddings?.active() }.getOrNull() ?: return candidates to false
        // A single batch embeds the question at index 0, followed by each candidate's title and
        // snippet.
        val vectors = runCatching { embedder.embed(listOf(question) + candidates.map { "${it.title}\n${it.snippet}" }) }
            .getOrElse {
                Logger.d(TAG, "rerank skipped: ${it.message}")
                return candidates to false
            }
        // Without exactly one vector per text, scores can't be paired with candidates.
        if (vectors.size != candidates.size + 1) return candidates to false
        val q = vectors.first()
        // The sort is stable, so candidates with equal scores keep their search order.
        return candidates.indices.sortedByDescending { cosine(q, vectors[it + 1]) }.map(candidates::get) to true
    }

    /** The first [count] candidates whose page text could be fetched, with that text. */
    private suspend fun read(candidates: List<SearchResult>, count: Int, maxChars: Int): List<Pair<SearchResult, String>> {
        val out = mutableListOf<Pair<SearchResult, String>>()
        for (hit in candidates) {
            if (out.size >= count) break
            // A failed or blank fetch moves on to the next candidate, so fewer than count pages
            // may be returned.
            val text = runCatching { webSearch.fetch(hit.url, maxChars) }.getOrNull()?.takeIf { it.isNotBlank() } ?: continue
            out += hit to text
        }
        return out
    }

    private suspend fun synthesize(question: String, sources: List<Pair<SearchResult, String>>, provider: AIProvider, model: String): String {
        // Numbering starts at 1 to match the Citation indices built in research.
        val numbered = sources.mapIndexed { i, (hit, text) -> "[${i + 1}] ${hit.title} (${hit.url})\n$text" }.joinToString("\n\n")
        return ask(provider, model, ANSWER_PROMPT.format(question, numbered))
    }

    /**
     * The streamed chunks are joined, so the full reply is awaited before anything is returned.
     */
    private suspend fun ask(provider: AIProvider, model: String, prompt: String): String =
        provider.chat(model, listOf(ChatMessage.User(prompt))).fold(StringBuilder()) { acc, chunk -> acc.append(chunk.text) }.toString()

    private fun cosine(a: FloatArray, b: FloatArray): Double {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        // Only the overlapping length is compared. For a=[1,0] and b=[1,1], dot=1, na=1 and nb=2,
        // giving 1/√2 ≈ 0.707.
        for (i in 0 until minOf(a.size, b.size)) {
            dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]
        }
        // A zero vector scores 0 instead of dividing by zero.
        return if (na == 0.0 || nb == 0.0) 0.0 else dot / (sqrt(na) * sqrt(nb))
    }

    companion object {
        private const val TAG = "WebResearch"

        /**
         * The placeholders are filled in order: the cap, then the question.
         */
        private const val PLAN_PROMPT =
            "Write at most %d web search queries that together answer the question below. " +
                "Reply with a JSON array of strings only.\n\nQuestion: %s"
        private const val ANSWER_PROMPT =
            "Answer the question from the numbered sources below. Cite each claim with its source number " +
                "in brackets, like [1]. Say so where the sources don't answer it.\n\nQuestion: %s\n\nSources:\n%s"
        /**
         * The question and the draft answer fill the two %s placeholders, in that order.
         */
        private const val GAP_PROMPT =
            "Question: %s\n\nDraft answer:\n%s\n\nWhat does the draft leave unanswered? Reply with a JSON array " +
                "of at most 2 web search queries for it, or [] when nothing is missing."

        /** The `Sources:` list and how the research ran, to follow the answer. */
        fun provenanceFooter(result: ResearchResult): String = buildString {
            append("\n\nSources:\n")
            result.citations.forEach { append("[${it.index}] ${it.title} — ${it.url}\n") }
            // For example, this yields "(3 sub-queries, 12 sources considered, ranked by
            // meaning)".
            append("(${result.subQueries.size} sub-queries, ${result.sourcesConsidered} sources considered")
            if (result.semanticReranked) append(", ranked by meaning")
            if (result.gapFilled) append(", gap-fill round")
            // This flag is set in research when the provider needs no API key.
            if (result.usedLocalOnly) append(", written by a local model")
            append(")")
        }
    }
}

/**
 * Maps JSON null to null rather than to the text "null" that content gives.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content
