/*
 * Has two tests. The first indexes an interface Shape and a class Circle that implements it in a
 * real database. It checks that SmartContextBuilder returns Circle and then its parent Shape as
 * snippets for a cursor inside Circle. It also checks that FIMPromptBuilder puts both into the
 * header between fim tokens, and that buildChatContext summarises a line range. The second test
 * feeds raw model text to CompletionPostProcessor.process with a CompletionContext for the cursor
 * line, and also checks detectIndent.
 */
package com.seldaro.ai.engine

import app.cash.sqldelight.db.SqlDriver
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedTypeRelation
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class CompletionContextTest {
    @TempDir lateinit var home: File
    /**
     * Nullable because only the first test opens a driver, and close() must skip it otherwise.
     */
    private var driver: SqlDriver? = null

    @AfterTest fun close() {
        driver?.close()
        System.clearProperty("seldaro.home")
    }

    private val circle = "class Circle : Shape {\n    override fun area(): Double {\n        return \n    }\n}"

    @Test
    fun theIndexedParentTypeIsOfferedInTheFimPrompt() = runBlocking {
        System.setProperty("seldaro.home", home.absolutePath)
        val d = DatabaseDriverFactory().createDriver().also { driver = it }
        SqlDriverRegistry.setDriver(d)
        val repo = AppDataRepositoryImpl(SeldaroDatabase(d), FtsSetup())
        val dir = repo.insertDirectory("/repo", "repo")
        val shape = "interface Shape {\n    fun area(): Double\n}"
        repo.insertFileWithMetadata(
            directoryId = dir, relativePath = "Shape.kt", fullPath = "/repo/Shape.kt", content = shape, language = "kotlin",
            sizeBytes = shape.length.toLong(), modifiedDate = 1L, lastIndexed = 1L, contentHash = "s",
            symbols = listOf(Symbol(fileId = 0, name = "Shape", kind = "interface", lineNumber = 1, endLine = 3)),
            chunks = listOf(CodeChunk(fileId = 0, symbolId = 0, kind = "interface", name = "Shape", startLine = 1, endLine = 3, content = shape)),
            imports = emptyList(), typeRelations = emptyList(), callEdges = emptyList(), metrics = FileMetrics(1, 1, 0, 0, 3, 1, 1, 1, 1.0),
        )
        repo.insertFileWithMetadata(
            directoryId = dir, relativePath = "Circle.kt", fullPath = "/repo/Circle.kt", content = circle, language = "kotlin",
            sizeBytes = circle.length.toLong(), modifiedDate = 1L, lastIndexed = 1L, contentHash = "c",
            symbols = listOf(Symbol(fileId = 0, name = "Circle", kind = "class", lineNumber = 1, signature = "class Circle : Shape", endLine = 5)),
            chunks = emptyList(), imports = emptyList(), typeRelations = listOf(ParsedTypeRelation(0, "Shape", "implements")),
            callEdges = emptyList(), metrics = FileMetrics(1, 1, 0, 0, 5, 1, 1, 1, 1.0),
        )

        val snippets = SmartContextBuilder(repo).buildContext("/repo/Circle.kt", cursorLine = 3)
        assertEquals(listOf("Circle", "Shape"), snippets.map { it.symbolName })
        // Line index 2 and column 15 place the cursor right after "        return " (eight spaces
        // plus seven characters).
        val prompt = FIMPromptBuilder().buildFIMPrompt("/repo/Circle.kt", circle, 2, 15, snippets)
        assertTrue(prompt.fullPrompt.startsWith("<|fim_prefix|>"), prompt.fullPrompt)
        // The header holds Shape's chunk text and Circle's signature.
        assertTrue("interface Shape {" in prompt.contextHeader && "class Circle : Shape" in prompt.contextHeader)
        assertTrue(prompt.fullPrompt.endsWith("<|fim_middle|>"))

        val chat = SmartContextBuilder(repo).buildChatContext("/repo/Circle.kt", 1..2)
        assertEquals(ChatContext("kotlin", "Circle.kt", listOf("Circle"), "class Circle : Shape {\n    override fun area(): Double {", emptyList()), chat)
    }

    @Test
    fun rawModelOutputIsCutToWhatFitsTheCursor() {
        // The context holds the typed prefix, empty text after the cursor, the two closing braces
        // that follow, a four-space indent, and multi-line mode.
        val ctx = CompletionContext("kotlin", "        return ", "", listOf("    }", "}"), "    ", isSingleLine = false)
        // An echo of the typed prefix and the closing lines that already follow the cursor are dropped.
        assertEquals("radius * radius", CompletionPostProcessor.process("return radius * radius\n    }\n}", ctx))
        // Output cut while a bracket is open keeps only the lines that close cleanly.
        assertEquals("listOf(1,\n2)", CompletionPostProcessor.process("listOf(1,\n2)\nfoo(", ctx.copy(currentLinePrefix = "", nextLines = emptyList())))
        // In single-line mode only the first line of the output is kept.
        assertEquals("a", CompletionPostProcessor.process("a\nb", ctx.copy(currentLinePrefix = "", nextLines = emptyList(), isSingleLine = true)))
        // Whitespace-only output comes back as an empty string.
        assertEquals("", CompletionPostProcessor.process("   \n", ctx))
        // Body lines indented with a tab give a tab as the indent.
        assertEquals("\t", CompletionPostProcessor.detectIndent("fun a() {\n\tb()\n\tc()\n}"))
    }
}
