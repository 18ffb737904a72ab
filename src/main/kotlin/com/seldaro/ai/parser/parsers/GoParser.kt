/*
 * Extracts Go imports and declarations by matching each trimmed line against regular expressions
 * in a fixed order, where the first match wins, then passes the symbols to shared helpers for
 * chunks, type relations, call edges and metrics. Two flags carry state from one line to the next:
 * one for an open block comment and one for an open grouped import.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class GoParser : LanguageParser {
    override val language = "go"

    companion object {
        /**
         * This pattern is unanchored, so a leading alias is optional; group 1 is the quoted path,
         * e.g. `f "fmt"` gives fmt.
         */
        private val IMPORT_BLOCK_REGEX = Regex("""(?:\w+\s+)?"([^"]+)"""")
        private val IMPORT_REGEX = Regex("""^import\s+(?:\w+\s+)?"([^"]+)"""")
        /**
         * The optional parenthesised receiver lets methods match as well, e.g. `func (s *Server)
         * Run() {` captures Run, and both are recorded as functions.
         */
        private val FUNCTION_REGEX = Regex("""^func\s+(?:\([^)]*\)\s*)?(\w+)""")
        private val STRUCT_REGEX = Regex("""^type\s+(\w+)\s+struct""")
        private val INTERFACE_REGEX = Regex("""^type\s+(\w+)\s+interface""")
        private val TYPE_ALIAS_REGEX = Regex("""^type\s+(\w+)\s+(?!struct|interface)\w""")
        private val CONST_REGEX = Regex("""^const\s+(\w+)""")
        private val VAR_REGEX = Regex("""^var\s+(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        // Both flags persist between iterations, so a comment or import group opened on one line
        // governs the following lines until its closer appears.
        var inBlockComment = false
        var inImportBlock = false

        lines.forEachIndexed { index, line ->
            val lineNum = index + 1
            val trimmed = line.trim()

            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                return@forEachIndexed
            }
            if (trimmed.startsWith("/*")) {
                inBlockComment = true
                if (trimmed.contains("*/")) inBlockComment = false
                return@forEachIndexed
            }
            if (trimmed.startsWith("//") || trimmed.isEmpty() || trimmed.startsWith("package ")) return@forEachIndexed

            // This opens a grouped import, whose entries are read one per line until a line that
            // is exactly `)`.
            if (trimmed.startsWith("import (") || trimmed == "import (") {
                inImportBlock = true
                return@forEachIndexed
            }
            if (inImportBlock) {
                if (trimmed == ")") { inImportBlock = false; return@forEachIndexed }
                IMPORT_BLOCK_REGEX.find(trimmed)?.let { m ->
                    imports.add(ParsedImport(name = m.groupValues[1], kind = "module", lineNumber = lineNum))
                }
                return@forEachIndexed
            }

            IMPORT_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(name = m.groupValues[1], kind = "module", lineNumber = lineNum))
                return@forEachIndexed
            }

            // Function, struct and interface symbols get an end line from
            // ParserUtils.findClosingBrace, starting at this index; the kinds after these record
            // only their start line.
            FUNCTION_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }
            STRUCT_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "struct", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }
            INTERFACE_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "interface", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }
            TYPE_ALIAS_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "typealias", lineNum, signature = trimmed))
                return@forEachIndexed
            }
            // Matching runs on trimmed text, so an indented `var x int` inside a body is recorded
            // too, while a grouped `const (` header has no name and records nothing.
            CONST_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "constant", lineNum, signature = trimmed))
                return@forEachIndexed
            }
            VAR_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "variable", lineNum, signature = trimmed))
                return@forEachIndexed
            }
        }

        // Chunks are built first because the call-edge and metrics steps both take them as input.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
