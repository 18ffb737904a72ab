/*
 * Checks that ParserRegistry hands out a parser per language name and that each parser finds
 * symbol, import and chunk names in small sources. The parameterized test runs every sample
 * through parser(language).parse and compares names in order, expecting exactly one chunk per
 * symbol, with the same name. The other tests cover the fallback for an unknown language and where
 * a symbol's end line falls in two layouts that are easy to misread.
 */
package com.seldaro.ai.parser

import com.seldaro.ai.parser.parsers.GenericParser
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.Arguments
import org.junit.jupiter.params.provider.MethodSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ParserRegistryTest {
    /**
     * The display name is the language, so the two java samples appear under the same name.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("samples")
    fun `registry parser extracts symbols, imports and chunks`(
        language: String, source: String, symbols: List<String>, imports: List<String>,
    ) {
        val result = ParserRegistry.parser(language).parse(source)
        assertEquals(symbols, result.symbols.map { it.name })
        assertEquals(imports, result.imports.map { it.name })
        assertEquals(symbols, result.chunks.map { it.name })
    }

    @Test
    fun `unknown language gets a generic parser`() {
        assertIs<GenericParser>(ParserRegistry.parser("cobol"))
        assertEquals("cobol", ParserRegistry.parser("cobol").language)
    }

    @Test
    fun `method with its brace on the next line spans its body`() {
        val source = "class Foo\n{\n    public void Run()\n    {\n        Helper();\n    }\n}\n"
        val run = ParserRegistry.parser("csharp").parse(source).symbols.single { it.name == "Run" }
        assertEquals(3 to 6, run.lineNumber to run.endLine)
    }

    @Test
    fun `lua function with a one-line if and a statement starting with done spans its body`() {
        val source = "function check(x)\n  if x == nil then return false end\n  done = x > 0\n  return done\nend\n"
        val check = ParserRegistry.parser("lua").parse(source).symbols.single()
        assertEquals(1 to 5, check.lineNumber to check.endLine)
    }

    companion object {
        @JvmStatic
        fun samples(): List<Arguments> = listOf(
            Arguments.of(
                "python",
                "import os\nfrom a.b import c\n\nclass Foo(Base):\n    def run(self):\n        return helper(1)\n\ndef helper(x):\n    return x\n",
                listOf("Foo", "run", "helper"), listOf("os", "a.b.c"),
            ),
            Arguments.of(
                "go",
                "package main\n\nimport \"fmt\"\n\ntype Server struct {\n    port int\n}\n\nfunc (s *Server) Start() {\n    fmt.Println(\"x\")\n}\n",
                listOf("Server", "Start"), listOf("fmt"),
            ),
            Arguments.of(
                "java",
                "package a;\nimport java.util.List;\n\npublic class Foo extends Bar {\n    public void run() {\n        helper();\n    }\n}\n",
                listOf("Foo", "run"), listOf("java.util.List"),
            ),
            Arguments.of(
                "java",
                "public class Foo {\n    int run() {\n        return compute(1);\n    }\n}\n",
                listOf("Foo", "run"), emptyList<String>(),
            ),
            Arguments.of(
                "typescript",
                "import { x } from './x';\n\nexport class Foo extends Bar {\n}\n\nexport function helper(): number {\n  return 1;\n}\n",
                listOf("Foo", "helper"), listOf("./x"),
            ),
            Arguments.of(
                "swift",
                "import Foundation\n\nclass Foo: Bar {\n    func run() {\n        helper()\n    }\n}\n",
                listOf("Foo", "run"), listOf("Foundation"),
            ),
            Arguments.of(
                "scala",
                "import a.b._\n\nclass Foo extends Bar {\n  def run(): Unit = {\n    helper()\n  }\n}\n",
                listOf("Foo", "run"), listOf("a.b._"),
            ),
            Arguments.of(
                "shell",
                "source ./lib.sh\n\nfunction build() {\n  echo hi\n}\n",
                listOf("build"), listOf("./lib.sh"),
            ),
            Arguments.of(
                "rust",
                "use std::io;\n\nfn main() {\n    let p = 1;\n}\n",
                listOf("main"), listOf("std::io"),
            ),
        )
    }
}
