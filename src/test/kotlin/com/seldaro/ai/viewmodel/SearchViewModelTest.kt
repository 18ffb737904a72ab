/*
 * Tests SearchViewModel over the sample repo, indexed into an on-disk repository with text and
 * symbols only. One case checks that a query fills hybridResults and, after the type switch,
 * symbolResults. The other clears a query while a slow embedding is still pending and expects no
 * results.
 */
package com.seldaro.ai.viewmodel

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.ai.EmbeddingProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.indexer.EmbeddingIndexer
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.indexer.makeSampleRepo
import com.seldaro.ai.indexer.openRepository
import com.seldaro.ai.platform.DesktopFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Properties

/** The search screen's job: a query over an indexed folder gives text hits, then symbol hits. */
class SearchViewModelTest {
    @TempDir lateinit var tmp: File

    /** The sample repo, indexed for text and symbols with no embedding provider. */
    private suspend fun indexedSampleRepo(none: EmbeddingProviderRegistry) = makeSampleRepo(tmp).let { src ->
        openRepository(File(tmp, "home")).also { (_, repo) ->
            val dir = repo.fetchDirectoryById(repo.insertDirectory(src.absolutePath, src.name))!!
            // The empty lambda ignores progress. Indexing is awaited here, so callers get a
            // finished index.
            FileIndexer(repo, DesktopFileSystem(), EmbeddingIndexer(repo, none, PropertiesSettings(Properties()), VectorIndex()))
                .indexDirectory(dir) {}
        }
    }

    @Test
    fun `a query finds the indexed text and symbols`() = runBlocking {
        val none = EmbeddingProviderRegistry(emptyList())
        val (driver, repo) = indexedSampleRepo(none)
        // The same empty registry goes to both SemanticSearch and the view model.
        val vm = SearchViewModel(repo, SemanticSearch(repo, none), none)
        withTimeout(10_000) {
            vm.search("greet")
            // greet is expected to match text in util.py of the sample repo.
            val hits = vm.hybridResults.first { it.isNotEmpty() }
            assertTrue(hits.any { it.relativePath.endsWith("util.py") }, hits.toString())
            // Switching to SYMBOLS should fill symbolResults for the same query without a new
            // search call.
            vm.setSearchType(SearchType.SYMBOLS)
            val symbols = vm.symbolResults.first { it.isNotEmpty() }
            assertTrue(symbols.any { it.name == "greet" }, symbols.toString())
        }
        driver.close()
    }

    @Test
    fun `a search cleared before it finishes leaves no results`() = runBlocking(Dispatchers.Main) {
        val none = EmbeddingProviderRegistry(emptyList())
        val (driver, repo) = indexedSampleRepo(none)
        // Embedding the query takes a while, as it does with a real provider.
        val slow = object : EmbeddingProvider {
            override val id = "slow"
            override val dims = 3
            override val model = "slow"
            override suspend fun isAvailable() = true
            // Returns zero vectors of length dims after 300 ms, which keeps the query in flight
            // long enough for clearSearch to run first.
            override suspend fun embed(texts: List<String>): List<FloatArray> { delay(300); return texts.map { FloatArray(dims) } }
        }
        // Only SemanticSearch gets the slow provider; the view model's own registry stays empty.
        val vm = SearchViewModel(repo, SemanticSearch(repo, EmbeddingProviderRegistry(listOf(slow))), none)
        // Past the first debounce window, so the cleared query is no change for the typed-query flow.
        delay(500)
        vm.search("greet")
        // Cleared at once, while the embedding is still pending. A result that arrives later must
        // not be shown.
        vm.clearSearch()
        // One second is well past the 300 ms embed, so any late result would already be visible
        // here.
        delay(1_000)
        assertTrue(vm.hybridResults.value.isEmpty(), vm.hybridResults.value.toString())
        driver.close()
    }
}
