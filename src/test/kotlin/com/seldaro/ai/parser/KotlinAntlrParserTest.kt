/*
 * Checks that the registry's Kotlin parser is the ANTLR-backed one, that its parse result equals a
 * direct ANTLR parse, and that it yields the expected symbols, spans, imports, type relations and
 * chunks. The hand-written KotlinParser is checked on an extension function.
 * AntlrParserAdapter.parse must fall back to fallbackParser when the ANTLR path throws, return an
 * empty result when there is no fallback, and let CancellationException propagate.
 */
package com.seldaro.ai.parser

import com.seldaro.ai.parser.antlr.AntlrKotlinParser
import com.seldaro.ai.parser.antlr.AntlrParserAdapter
import com.seldaro.ai.parser.parsers.KotlinParser
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import java.util.concurrent.CancellationException

class KotlinAntlrParserTest {
    private val source = """
        @file:JvmName("Shapes")
        package demo.shapes

        import kotlin.math.PI
        import demo.util.*

        sealed interface Shape {
            fun area(): Double
        }

        @Serializable
        data class Circle(val r: Double) : Shape, Comparable<Circle> {
            override fun area(): Double {
                return PI * square(r)
            }
            companion object {
                const val UNIT = 1.0
            }
        }

        typealias Names = List<String>

        fun String.shout(): String = uppercase() + "!"

        fun square(x: Double): Double {
            val s = "${'$'}{x} }"
            return x * x
        }

        object Registry : Any()
    """.trimIndent()

    @Test
    fun `registry parses Kotlin through the generated ANTLR parser`() {
        val parser = ParserRegistry.parser("kotlin")
        assertIs<AntlrKotlinParser>(parser)
        // parseWithAntlr has no fallback, so this proves the generated lexer and parser ran.
        val direct = (parser as AntlrKotlinParser).parseWithAntlr(source)
        val result = parser.parse(source)
        assertEquals(direct, result)

        // Symbols come in source order with nested members inline; the sealed interface is
        // reported as sealed_class and the unnamed companion is named companion.
        assertEquals(
            listOf(
                "Shape" to "sealed_class", "area" to "function", "Circle" to "data_class",
                "area" to "function", "companion" to "object", "UNIT" to "property",
                "Names" to "typealias", "shout" to "function", "square" to "function",
                "Registry" to "object",
            ),
            result.symbols.map { it.name to it.kind },
        )
        val circle = result.symbols[2]
        assertEquals(12 to 19, circle.lineNumber to circle.endLine)
        assertEquals("data class Circle(val r: Double) : Shape, Comparable<Circle>", circle.signature)
        assertEquals(listOf("kotlin.math.PI" to 4, "demo.util.*" to 5), result.imports.map { it.name to it.lineNumber })
        // Index 2 is Circle; Comparable loses its type argument.
        assertEquals(listOf("Shape", "Comparable"), result.typeRelations.filter { it.childSymbolIndex == 2 }.map { it.parentName })
        assertEquals(result.symbols.size, result.chunks.size)
    }

    @Test
    fun `hand-written parser names an extension function by its own name`() {
        val shout = KotlinParser().parse(source).symbols.single { it.lineNumber == 23 }
        assertEquals("shout" to "function", shout.name to shout.kind)
    }

    @Test
    fun `adapter falls back to the hand-written parser and lets cancellation through`() {
        val failing = object : AntlrParserAdapter {
            override val language = "kotlin"
            override val fallbackParser = KotlinParser()
            // NoClassDefFoundError is an Error, not an Exception, and the adapter still falls back
            // on it.
            override fun parseWithAntlr(content: String): LanguageParseResult = throw NoClassDefFoundError("KotlinDeclLexer")
        }
        assertEquals(KotlinParser().parse(source), failing.parse(source))

        val noFallback = object : AntlrParserAdapter {
            override val language = "kotlin"
            override fun parseWithAntlr(content: String): LanguageParseResult = throw IllegalStateException()
        }
        // This adapter leaves fallbackParser unset, so a failure yields a result with three empty
        // lists.
        assertEquals(LanguageParseResult(emptyList(), emptyList(), emptyList()), noFallback.parse(source))

        val cancelled = object : AntlrParserAdapter {
            override val language = "kotlin"
            override val fallbackParser = KotlinParser()
            override fun parseWithAntlr(content: String): LanguageParseResult = throw CancellationException()
        }
        // Cancellation is rethrown rather than answered with the fallback parse.
        assertFailsWith<CancellationException> { cancelled.parse(source) }
    }
}
