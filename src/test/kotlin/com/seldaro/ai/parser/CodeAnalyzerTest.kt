/*
 * Checks how CodeAnalyzer.extractTypeRelations reads parent types out of symbol signatures in
 * Kotlin and Java. It also checks the call edges and line metrics the Kotlin parser produces for a
 * small file.
 */
package com.seldaro.ai.parser

import kotlin.test.Test
import kotlin.test.assertEquals

class CodeAnalyzerTest {
    @Test
    fun `type relations per language`() {
        val kotlin = listOf(
            ParsedSymbol("Circle", "data_class", 1, signature = "data class Circle(val r: Double, val f: (Int) -> Unit) : Shape, Comparable<Circle>"),
            ParsedSymbol("area", "function", 2, signature = "fun area(): Double"),
        )
        // Every supertype after the constructor counts as extends, generic arguments are dropped,
        // and the function type in a parameter is not taken as a parent; both relations point at
        // index 0, Circle, and area adds none.
        assertEquals(
            listOf(ParsedTypeRelation(0, "Shape", "extends"), ParsedTypeRelation(0, "Comparable", "extends")),
            CodeAnalyzer.extractTypeRelations(kotlin, "kotlin"),
        )
        val java = listOf(ParsedSymbol("Foo", "class", 1, signature = "public class Foo extends Bar implements Baz, Qux"))
        // Java keeps the keyword: the class after extends is extends, and each name after
        // implements is implements.
        assertEquals(
            listOf("Bar" to "extends", "Baz" to "implements", "Qux" to "implements"),
            CodeAnalyzer.extractTypeRelations(java, "java").map { it.parentName to it.kind },
        )
    }

    @Test
    fun `call edges and metrics from a parsed file`() {
        val source = """
            // entry
            fun main() {
                if (ready()) {
                    main()
                }
            }

            fun ready(): Boolean {
                return check(true)
            }
        """.trimIndent()
        val result = ParserRegistry.parser("kotlin").parse(source)
        // Self-recursion and keywords are dropped; each callee is tied to its caller's index.
        assertEquals(
            listOf(Triple(0, "ready", 3), Triple(1, "check", 9)),
            result.callEdges.map { Triple(it.callerSymbolIndex, it.calleeName, it.lineNumber) },
        )
        val m = result.metrics!!
        // Of the 10 lines, 1 is the comment, 1 is blank and the other 8 count as code.
        assertEquals(listOf(10, 8, 1, 1), listOf(m.totalLines, m.codeLines, m.commentLines, m.blankLines))
        // Two functions, main and ready, and no classes.
        assertEquals(2 to 0, m.functionCount to m.classCount)
    }
}
