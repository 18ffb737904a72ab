/*
 * Checks WebResearchService.research end to end against two in-memory fakes. One is a model that
 * answers the planning prompt with a JSON list of two queries and any other prompt with a cited
 * answer. The other is a search service whose results overlap across queries and which cannot read
 * one page.
 */
package com.seldaro.ai.web

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.ToolDefinition
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WebResearchServiceTest {
    /** Plans two queries, then answers with the source numbers it was given. */
    private val model = object : AIProvider {
        override val name = "test"
        override val identifier = "test"
        override suspend fun isAvailable() = true
        override suspend fun listModels() = emptyList<AIModel>()
        override suspend fun validateApiKey(apiKey: String) = throw UnsupportedOperationException()
        // single() fails the call unless the service sends exactly one user message, so each
        // planning or answering request must carry a single prompt.
        override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>) = flowOf(
            ChatChunk(text = (messages.single() as ChatMessage.User).content.let { p ->
                if (p.startsWith("Write at most")) """["kotlin flows", "flow operators"]""" else "Flows are cold [1][2]."
            }),
        )
    }

    private val web = object : WebSearchService {
        override suspend fun search(query: String, maxResults: Int) = listOf(
            SearchResult("Flows", "https://kotlinlang.org/flow/", "cold streams"),
            SearchResult(query, "https://example.org/$query".replace(' ', '-'), "about $query"),
        )
        override suspend fun fetch(url: String, maxChars: Int) = if ("operators" in url) null else "page $url"
    }

    @Test
    fun `research plans queries, reads distinct readable pages and cites them`() = runBlocking {
        val result = WebResearchService(web).research("What are flows?", model, "m", ResearchDepth.QUICK).getOrThrow()
        assertEquals(listOf("kotlin flows", "flow operators"), result.subQueries)
        // Both searches return the kotlinlang page, so the four rows hold three distinct URLs.
        assertEquals(3, result.sourcesConsidered)
        // The flow-operators page fetches as null, so only two pages are cited.
        assertEquals(listOf("https://kotlinlang.org/flow/", "https://example.org/kotlin-flows"), result.citations.map { it.url })
        val footer = WebResearchService.provenanceFooter(result)
        assertTrue(footer.contains("Sources:\n[1] Flows — https://kotlinlang.org/flow/"))
    }
}
