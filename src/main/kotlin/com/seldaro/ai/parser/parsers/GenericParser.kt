package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils
import kotlin.text.Regex

/**
 * Generic/fallback parser for any language not explicitly supported.
 * Uses heuristic patterns common across C-style languages.
 */
class GenericParser(fallbackLanguage: String) : LanguageParser {

    override val language = fallbackLanguage

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        lines.forEachIndexed { index, line ->
            val lineNum = index + 1
            val trimmed = line.trim()

            if (inBlockComment) {
                if ("*/" in trimmed) inBlockComment = false
                return@forEachIndexed
            }
            if (trimmed.startsWith("/*")) {
                inBlockComment = true
                if ("*/" in trimmed) inBlockComment = false
                return@forEachIndexed
            }
            if ((trimmed.startsWith("//") || (trimmed.startsWith("#") && !trimmed.startsWith("#include") && !trimmed.startsWith("#import") && !trimmed.startsWith("#define"))) &&
                (trimmed.isEmpty() || trimmed.startsWith("//") || trimmed.startsWith("# "))) return@forEachIndexed
            if (trimmed.isEmpty()) return@forEachIndexed

            // Imports
            IMPORT_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1].trim(';', '"', ' '), "module", lineNum))
                return@forEachIndexed
            }
            INCLUDE_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "file", lineNum))
                return@forEachIndexed
            }
            HASH_IMPORT_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "file", lineNum))
                return@forEachIndexed
            }
            // Catches "use" and "pub use" up to a semicolon, so "pub use crate::a::B;" records
            // crate::a::B with kind "symbol".
            USE_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "symbol", lineNum))
                return@forEachIndexed
            }
            REQUIRE_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "file", lineNum))
                return@forEachIndexed
            }
            USING_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "module", lineNum))
                return@forEachIndexed
            }

            // Class
            CLASS_REGEX.find(trimmed)?.let { match ->
                val endLine = if ('{' in trimmed) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(match.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Struct
            STRUCT_REGEX.find(trimmed)?.let { match ->
                val endLine = if ('{' in trimmed) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(match.groupValues[1], "struct", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Enum
            ENUM_REGEX.find(trimmed)?.let { match ->
                val endLine = if ('{' in trimmed) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(match.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Interface
            INTERFACE_REGEX.find(trimmed)?.let { match ->
                val endLine = if ('{' in trimmed) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(match.groupValues[1], "interface", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Function
            FUNCTION_REGEX.find(trimmed)?.let { match ->
                val endLine = if ('{' in trimmed) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(match.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }
        }

        val chunks = ParserUtils.buildBraceChunks(lines, symbols)

        return LanguageParseResult(
            symbols, imports, chunks,
            CodeAnalyzer.extractTypeRelations(symbols, language),
            CodeAnalyzer.extractCallEdges(symbols, chunks),
            CodeAnalyzer.computeMetrics(content, symbols, chunks)
        )
    }

    companion object {
        private val IMPORT_REGEX = Regex("^import\\s+(.+)$")
        private val INCLUDE_REGEX = Regex("^#include\\s+[<\"]([^>\"]+)[>\"]")
        private val HASH_IMPORT_REGEX = Regex("^#import\\s+[<\"]([^>\"]+)[>\"]")
        private val USE_REGEX = Regex("^(?:pub\\s+)?use\\s+(.+);")
        private val REQUIRE_REGEX = Regex("^require\\s+['\"]([^'\"]+)['\"]")
        private val USING_REGEX = Regex("^using\\s+([\\w.]+)\\s*;")
        private val CLASS_REGEX = Regex("\\bclass\\s+(\\w+)")
        private val STRUCT_REGEX = Regex("\\bstruct\\s+(\\w+)")
        private val ENUM_REGEX = Regex("\\benum\\s+(\\w+)")
        private val INTERFACE_REGEX = Regex("\\binterface\\s+(\\w+)")
        private val FUNCTION_REGEX = Regex("\\b(?:function|def|fn|func)\\s+(\\w+)")
    }
}
