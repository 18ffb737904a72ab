/*
 * Scans JavaScript source line by line with regular expressions. It records module imports from
 * import-from, bare import and require forms, plus classes, interfaces, type aliases, enums, and
 * plain or arrow function declarations. Outside block comments, each line is tried against the
 * patterns in a fixed order. The first import or symbol match ends that line's processing, except
 * a require match, which lets the line go on. End lines come from ParserUtils brace matching, and
 * after the scan the symbols are chunked and passed to CodeAnalyzer for type relations, call edges
 * and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Regex-based parser for JavaScript source files.
 *
 * Symbol extraction:
 *  - Imports: import statements (ES modules + CommonJS require)
 *  - Classes: class declarations
 *  - Functions: function declarations, async functions, arrow functions
 *  - Interfaces: interface declarations (TypeScript overlap)
 *  - Enums: enum declarations
 *  - Types: type aliases (TypeScript overlap)
 */
class JavaScriptParser : LanguageParser {
    /**
     * Language key handed to CodeAnalyzer.extractTypeRelations after the scan.
     */
    override val language = "javascript"

    /**
     * Patterns are compiled once here and shared by all instances; all but REQUIRE_REGEX are
     * anchored at the start of the trimmed line.
     */
    companion object {
        /**
         * Needs whitespace before "from", e.g. "import { a } from './m'" gives "./m"; every import
         * is recorded with kind "module".
         */
        private val IMPORT_FROM_REGEX    = Regex("""^import\s+.*\s+from\s+['"]([^'"]+)['"]""")
        /**
         * Bare imports with no bindings, e.g. "import './styles.css'" gives "./styles.css".
         */
        private val SIDE_EFFECT_IMPORT_REGEX = Regex("""^import\s+['"]([^'"]+)['"]""")
        /**
         * Not anchored, so a require inside a longer line is still found, e.g. "const fs =
         * require('fs')" gives "fs".
         */
        private val REQUIRE_REGEX        = Regex("""(?:const|let|var)\s+\w+\s*=\s*require\s*\(\s*['"]([^'"]+)['"]\s*\)""")
        private val CLASS_REGEX          = Regex("""^(?:export\s+(?:default\s+)?)?(?:abstract\s+)?class\s+(\w+)""")
        private val INTERFACE_REGEX      = Regex("""^(?:export\s+)?interface\s+(\w+)""")
        /**
         * The name must be followed by "=" or "<", so "type Box<T> = ..." gives "Box".
         */
        private val TYPE_ALIAS_REGEX     = Regex("""^(?:export\s+)?type\s+(\w+)\s*[=<]""")
        private val ENUM_REGEX           = Regex("""^(?:export\s+)?(?:const\s+)?enum\s+(\w+)""")
        /**
         * The optional "*" after the keyword covers generators, e.g. "function* walk(" gives
         * "walk".
         */
        private val FUNCTION_REGEX       = Regex("""^(?:export\s+(?:default\s+)?)?(?:async\s+)?function\s*\*?\s+(\w+)""")
        /**
         * Parameters are either a parenthesised list without nested parentheses or a single
         * identifier before "=>", e.g. "const add = (a, b) => a + b" gives "add".
         */
        private val ARROW_FUNCTION_REGEX = Regex(
            """^(?:export\s+(?:default\s+)?)?(?:const|let|var)\s+(\w+)\s*=\s*(?:async\s+)?(?:\([^)]*\)|[\w$]+)\s*=>"""
        )
    }

    override fun parse(content: String): LanguageParseResult {
        val lines   = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false

        for ((idx, line) in lines.withIndex()) {
            val lineNum = idx + 1
            val trimmed = line.trim()

            if (inBlockComment) { if (trimmed.contains("*/")) inBlockComment = false; continue }
            if (trimmed.startsWith("/*")) { inBlockComment = true; if (trimmed.contains("*/")) inBlockComment = false; continue }
            if (trimmed.startsWith("//") || trimmed.isEmpty()) continue

            // ── Imports ────────────────────────────────────────────────────
            val importFromMatch = IMPORT_FROM_REGEX.find(trimmed)
            if (importFromMatch != null) {
                imports.add(ParsedImport(importFromMatch.groupValues[1], "module", lineNum)); continue
            }
            val sideEffectMatch = SIDE_EFFECT_IMPORT_REGEX.find(trimmed)
            if (sideEffectMatch != null) {
                imports.add(ParsedImport(sideEffectMatch.groupValues[1], "module", lineNum)); continue
            }
            // No continue here, so a require line still goes through the class and function checks
            // below.
            REQUIRE_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "module", lineNum))
            }

            // ── Classes ────────────────────────────────────────────────────
            val classMatch = CLASS_REGEX.find(trimmed)
            if (classMatch != null) {
                // Class, interface, enum and function bodies are bounded by
                // ParserUtils.findClosingBrace searching from this line index.
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // ── Interfaces ────────────────────────────────────────────────
            val interfaceMatch = INTERFACE_REGEX.find(trimmed)
            if (interfaceMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(interfaceMatch.groupValues[1], "interface", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // ── Type aliases ──────────────────────────────────────────────
            val typeAliasMatch = TYPE_ALIAS_REGEX.find(trimmed)
            if (typeAliasMatch != null) {
                // Only signature is passed, by name, so the end line keeps ParsedSymbol's default
                // and no brace search runs for aliases.
                symbols.add(ParsedSymbol(typeAliasMatch.groupValues[1], "type", lineNum, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // ── Enums ─────────────────────────────────────────────────────
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // ── Functions ─────────────────────────────────────────────────
            val functionMatch = FUNCTION_REGEX.find(trimmed)
            if (functionMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(functionMatch.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }
            ARROW_FUNCTION_REGEX.find(trimmed)?.let { m ->
                val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, idx) else lineNum
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@let
            }
        }

        // Same order as JavaParser: chunks come first because call edges and metrics read them,
        // and "javascript" selects the language for type relations.
        val chunks        = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
