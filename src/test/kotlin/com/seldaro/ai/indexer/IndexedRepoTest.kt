/*
 * Indexes the sample repository once, with a letter-count embedder, and then checks many read-side
 * queries against that single index. The queries cover counts, text and symbol search, file
 * structure, call graph, type hierarchy, references, dead code, impact, metrics, dependencies and
 * hybrid search. The binary blob.txt is added before indexing so the skip count and summary can be
 * checked. The last IndexProgress from the full index is kept in last for the count assertions.
 * Every test only reads, so their order does not matter.
 */
package com.seldaro.ai.indexer

import app.cash.sqldelight.db.SqlDriver
import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.ai.EmbeddingProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.DesktopFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Letter counts: enough for texts that share words to lie close together. */
private class LetterEmbedder : EmbeddingProvider {
    /**
     * LetterEmbedder gives each text 26 dimensions, one count per letter a to z, ignoring case and
     * any other characters. For example, "a b" becomes 1 at index 0 and 1 at index 1.
     */
    override val id = "letters"
    override val dims = 26
    override val model = "letters-26"
    override suspend fun isAvailable() = true
    override suspend fun embed(texts: List<String>) = texts.map { text ->
        FloatArray(26).also { v -> text.lowercase().filter { it in 'a'..'z' }.forEach { v[it - 'a'] += 1f } }
    }
}

/** One full index of the sample repository serves every read-side job. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IndexedRepoTest {
    private lateinit var driver: SqlDriver
    private lateinit var repo: AppDataRepositoryImpl
    private lateinit var dir: IndexedDirectory
    private lateinit var src: File
    private lateinit var last: IndexProgress
    /**
     * One registry serves both indexing and the hybrid search, so the stored vectors and the query
     * vectors come from the same embedder.
     */
    private val registry = EmbeddingProviderRegistry(listOf(LetterEmbedder()))

    /**
     * PER_CLASS lets this non-static method fill the instance fields shared by all tests.
     */
    @BeforeAll
    fun indexOnce(@TempDir tmp: File): Unit = runBlocking {
        src = makeSampleRepo(tmp)
        // The zero byte makes this file count as binary, so it is skipped and not indexed.
        File(src, "blob.txt").writeBytes(byteArrayOf(1, 0, 2))
        val (d, r) = openRepository(File(tmp, "home"))
        driver = d
        repo = r
        val id = repo.insertDirectory(src.absolutePath, src.name)
        dir = repo.fetchDirectoryById(id)!!
        // PropertiesSettings over empty Properties keeps embedder settings in memory for the test.
        val embedder = EmbeddingIndexer(repo, registry, PropertiesSettings(Properties()), VectorIndex())
        FileIndexer(repo, DesktopFileSystem(), embedder).indexDirectory(dir) { last = it }
    }

    @AfterAll
    fun close() {
        driver.close()
        System.clearProperty("seldaro.home")
    }

    private fun path(rel: String) = File(src, rel).absolutePath

    @Test
    fun `full index counts files and names a binary skip`(): Unit = runBlocking {
        assertEquals(5, last.newFiles)
        // Five text files are new and blob.txt is the one skip.
        assertEquals(1, last.skippedFiles)
        assertTrue(last.summary.endsWith("1 skipped (binary)"), last.summary)
        assertEquals(5L, repo.countFilesForDirectory(dir.id))
        assertNotNull(repo.fetchDirectoryById(dir.id)!!.lastIndexed)
    }

    @Test
    fun `text and symbol search and structure`(): Unit = runBlocking {
        val text = repo.searchText("greet", dir.id).map { it.relativePath }.toSet()
        assertEquals(setOf("py/util.py", "py/app.py"), text)
        assertTrue(repo.searchSymbols("Circ", directoryId = dir.id).any { it.name == "Circle" })
        assertTrue(repo.getFileStructure(path("src/Shape.kt")).map { it.name }.containsAll(listOf("Shape", "Circle", "square")))
        // blob.txt was skipped, so only the three source languages appear.
        assertEquals(setOf("kotlin", "python", "markdown"), repo.languageCountsForDirectory(dir.id).keys)
    }

    @Test
    fun `call graph resolves callees to their symbols`(): Unit = runBlocking {
        assertTrue(repo.getCallersForSymbolName("square").any { it.symbolName == "area" })
        val square = repo.symbolsForFile(repo.fetchFileByPath(path("src/Shape.kt"))!!.id).single { it.name == "square" }
        // Looking up callers by symbol id gives the same caller as looking up by name.
        assertTrue(repo.getCallersForSymbolId(square.id).any { it.symbolName == "area" })
        val greet = repo.symbolsForFile(repo.fetchFileByPath(path("py/util.py"))!!.id).single { it.name == "greet" }
        // The greet call in app.py resolves across files to the greet defined in util.py.
        assertTrue(repo.getCallersForSymbolId(greet.id).any { it.relativePath == "py/app.py" })
    }

    @Test
    fun `type hierarchy resolves parents in the directory`(): Unit = runBlocking {
        assertTrue(repo.getChildrenOfType("Shape").any { it.childName == "Circle" })
        assertEquals(listOf("Shape"), repo.getParentsOfType("Circle").map { it.parentName })
        // Shape is defined in the same directory, so Circle's parent must not stay unresolved.
        assertTrue(repo.unresolvedTypeRelations(dir.id, 100).none { it.parentName == "Shape" })
    }

    @Test
    fun `references dead code and impact`(): Unit = runBlocking {
        assertTrue(repo.findReferencesForSymbolNameInDirectory("Circle", dir.id).any { it.relativePath == "src/Main.kt" })
        val dead = repo.findUnreferencedSymbols(dir.id).map { it.symbolName }
        // unusedHelper is never called. square is called from area and greet from app.py.
        assertTrue("unusedHelper" in dead && "square" !in dead && "greet" !in dead, dead.toString())
        val impact = repo.analyzeImpact("Circle")
        assertTrue(impact.directReferences > 0 && impact.fileReferences >= 1, impact.toString())
    }

    @Test
    fun `metrics and dependencies`(): Unit = runBlocking {
        val metrics = assertNotNull(repo.getFileMetricsByPath(path("src/Shape.kt")))
        assertTrue(metrics.functionCount >= 2, metrics.toString())
        val main = repo.fetchFileByPath(path("src/Main.kt"))!!
        // Main.kt depends on Shape.kt through its import of demo.Circle.
        assertEquals(listOf("src/Shape.kt"), repo.getDependenciesForFile(main.id).map { it.relativePath })
        val util = repo.fetchFileByPath(path("py/util.py"))!!
        // app.py depends on util.py through "from util import greet".
        assertEquals(listOf("py/app.py"), repo.getDependentsOfFile(util.id).map { it.relativePath })
    }

    @Test
    fun `semantic and hybrid search with a provider and without one`(): Unit = runBlocking {
        assertTrue(repo.countEmbeddings() > 0)
        val hybrid = SemanticSearch(repo, registry, VectorIndex()).hybridSearch("greet", dir.id, 10)
        assertEquals("letters", hybrid.semanticProviderId)
        // util.py both contains greet and embeds close to the query, so its match type is BOTH.
        assertEquals(SemanticMatchType.BOTH, hybrid.results.first { it.relativePath == "py/util.py" }.matchType)
        assertTrue(hybrid.results.any { it.matchType == SemanticMatchType.SEMANTIC })

        // An empty registry means no provider, so hybrid search must fall back to text matches
        // only.
        val keywordOnly = SemanticSearch(repo, EmbeddingProviderRegistry(emptyList())).hybridSearch("greet", dir.id, 10)
        assertNull(keywordOnly.semanticProviderId)
        assertEquals(setOf("py/util.py", "py/app.py"), keywordOnly.results.map { it.relativePath }.toSet())
        assertTrue(keywordOnly.results.all { it.matchType == SemanticMatchType.TEXT })
    }
}
