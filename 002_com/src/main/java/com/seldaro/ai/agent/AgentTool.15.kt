package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.web.ResearchDepth
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.web.WebSearchService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@StabilityInferred(parameters = 0)
sealed class AgentTool {

    abstract val name: String
    abstract val description: String
    abstract val requiresApproval: Boolean
    open val timeoutMs: Long = defaultTimeoutMs

    /** JSON Schema for the tool's input. */
    abstract fun inputSchema(): JsonObject

    /**
     * The tools here report bad input and failures as returned text starting with "Error:" or "...
     * failed:" instead of throwing.
     */
    abstract suspend fun execute(args: JsonObject): String

    // ── page_fetch: pull the cleaned text out of a URL ──────────────────────
    class PageFetch(
        private val webSearch: WebSearchService,
    ) : AgentTool() {
        override val name = "page_fetch"
        override val description =
            "Fetch a web page and return its cleaned plain-text contents (HTML stripped, " +
                "truncated to ~50k chars). Pair with `web_search`. Only http(s) URLs are supported."
        override val requiresApproval = false // read-only

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("url") { put("type", "string"); put("description", "Absolute http(s) URL") }
                putJsonObject("max_chars") { put("type", "integer"); put("description", "Truncate cleaned text to N chars (default 50000)") }
            }
            putJsonArray("required") { add("url") }
        }

        override suspend fun execute(args: JsonObject): String {
            // A null or whitespace-only url collapses to empty and is rejected below.
            val url = args.stringOrNull("url")?.trim().orEmpty()
            if (url.isEmpty()) return "Error: `url` is required"
            // Out-of-range values are clamped, not rejected: 500 becomes 1024, 200000 becomes
            // 50000, and a missing value gives 50000.
            val cap = (args.intOrNull("max_chars") ?: 50000)
                .coerceIn(1024, 50000)
            // Fetch errors come back as text rather than thrown; the class name stands in when the
            // exception has no message.
            return runCatching { webSearch.fetch(url, cap) }
                .getOrElse { "Fetch failed: ${it.message ?: it::class.simpleName}" }
        }
    }

    // ── deep_research: autonomous search → fetch → synthesize, with citations ──
    // Returns a fully-cited synthesis rather than the raw search results.
    class DeepResearch(
        private val research: WebResearchService,
        /** Resolves lazily each call. */
        private val providerSupplier: () -> AIProvider?,
        private val modelSupplier: () -> String,
        /** The user's current depth setting; the agent may override per call. */
        private val depthHint: () -> ResearchDepth? = { null },
    ) : AgentTool() {
        override val name = "deep_research"
        override val description =
            "Autonomously research a question on the public web and return a CITED synthesis. " +
                "Prefer this over calling web_search/page_fetch yourself when a question needs " +
                "multiple sources cross-checked (library/API/error research or general knowledge). " +
                "Returns a written answer with inline [n] citations and a 'Sources:' list — pass " +
                "the Sources list through to the user verbatim."
        override val requiresApproval = false // read-only
        // Research runs several search and fetch rounds, so this tool gets a longer timeout than
        // the default.
        override val timeoutMs = 120_000L

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("question") {
                    put("type", "string")
                    put("description", "The research question (natural language)")
                }
                putJsonObject("depth") {
                    put("type", "string")
                    put(
                        "description",
                        "\"quick\" (2 sub-queries, 3 sources), \"standard\" (4 sub-queries, " +
                            "5 sources), or \"deep\" (5 sub-queries, 6 sources + a gap-fill " +
                            "follow-up round that researches whatever the first pass left " +
                            "unanswered). Default standard; use deep for hard or multi-part questions.",
                    )
                }
            }
            putJsonArray("required") { add("question") }
        }

        override suspend fun execute(args: JsonObject): String {
            val question = args.stringOrNull("question")?.trim().orEmpty()
            if (question.isEmpty()) return "Error: `question` is required"
            // Both the per-call argument and the current setting go to resolve; the hint is read
            // fresh on every call.
            val depth = ResearchDepth.resolve(args.stringOrNull("depth"), depthHint())
            // The provider is looked up per call, so a change in Settings applies without
            // rebuilding the tool; the question is validated first.
            val provider = providerSupplier()
                ?: return "Error: no AI provider is configured — set one in Settings."
            val model = modelSupplier()
            // A blank model is refused before any research starts.
            if (model.isBlank()) return "Error: pick a model first (top bar)."
            return research
                .research(question, provider, model, depth)
                .fold(
                    onSuccess = { it.answer + WebResearchService.provenanceFooter(it) },
                    onFailure = { "Research failed: ${it.message ?: it::class.simpleName}" },
                )
        }
    }

}
