/*
 * Resolves a language id to the parser that handles it, using two fixed tables: hand-rolled
 * parsers and ANTLR adapters. Lookup tries an available ANTLR adapter first when preferAntlr is
 * set, then the hand-rolled table, and finally builds a GenericParser for that id.
 */
package com.seldaro.ai.parser

import com.seldaro.ai.parser.antlr.AntlrKotlinParser
import com.seldaro.ai.parser.antlr.AntlrParserAdapter
import com.seldaro.ai.parser.parsers.CParser
import com.seldaro.ai.parser.parsers.CSharpParser
import com.seldaro.ai.parser.parsers.DartParser
import com.seldaro.ai.parser.parsers.ElixirParser
import com.seldaro.ai.parser.parsers.GenericParser
import com.seldaro.ai.parser.parsers.GoParser
import com.seldaro.ai.parser.parsers.HaskellParser
import com.seldaro.ai.parser.parsers.JavaParser
import com.seldaro.ai.parser.parsers.JavaScriptParser
import com.seldaro.ai.parser.parsers.KotlinParser
import com.seldaro.ai.parser.parsers.LuaParser
import com.seldaro.ai.parser.parsers.PHPParser
import com.seldaro.ai.parser.parsers.PythonParser
import com.seldaro.ai.parser.parsers.RubyParser
import com.seldaro.ai.parser.parsers.RustParser
import com.seldaro.ai.parser.parsers.ScalaParser
import com.seldaro.ai.parser.parsers.ShellParser
import com.seldaro.ai.parser.parsers.SwiftLangParser
import com.seldaro.ai.parser.parsers.TypeScriptParser
import com.seldaro.ai.parser.parsers.ZigParser

// Maps a language id to the parser that handles it.
object ParserRegistry {
    /**
     * associateBy keeps the last parser for a repeated language key, and entries from the added
     * map replace any same key from the list.
     */
    private val parsers: Map<String, LanguageParser> = listOf(
        KotlinParser(), SwiftLangParser(), PythonParser(), JavaScriptParser(),
        TypeScriptParser(), JavaParser(), GoParser(), RustParser(), CParser(),
        RubyParser(), PHPParser(), CSharpParser(), DartParser(), ScalaParser(),
        LuaParser(), ShellParser(), ElixirParser(), HaskellParser(), ZigParser(),
    ).associateBy { it.language } + mapOf("cpp" to CParser("cpp"), "objc" to CParser("objc"))

    // ANTLR adapters where a full grammar exists
    private val antlrParsers: Map<String, AntlrParserAdapter> = listOf<AntlrParserAdapter>(
        AntlrKotlinParser(),
    ).associateBy { it.language }

    // When true, an available ANTLR adapter wins over the hand-rolled parser for its language.
    var preferAntlr: Boolean = true

    fun parser(language: String): LanguageParser {
        if (preferAntlr) {
            val antlr = antlrParsers[language]
            // An adapter that exists but is not available falls through to the hand-rolled table,
            // just as if preferAntlr were false.
            if (antlr != null && antlr.isAvailable) return antlr
        }
        // Unknown ids get a new GenericParser on each call; it is not stored in the table.
        return parsers[language] ?: GenericParser(language)
    }

    /**
     * Lists only the hand-rolled table's keys, sorted, so ids served by the GenericParser fallback
     * never appear.
     */
    val supportedLanguages: List<String>
        get() = parsers.keys.sorted()

    val antlrLanguages: List<String>
        get() = antlrParsers.keys.sorted()
}
