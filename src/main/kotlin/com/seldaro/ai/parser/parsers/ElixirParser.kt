/*
 * Scans Elixir source line by line, turning alias/import/use/require lines into imports and
 * defmodule, defprotocol, defimpl, def, defp and defmacro heads into symbols. Each symbol's last
 * line comes from findElixirEnd, which counts block openers against closers from the head line
 * onward. The symbols' line ranges are then cut from the same line list into chunks, and symbols,
 * imports and chunks go to CodeAnalyzer for type relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedChunk
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import kotlin.text.Regex

/**
 * Elixir-specific parser.
 * Handles modules, functions (def/defp/defmacro), protocols and implementations
 * with end-line detection.
 */
class ElixirParser : LanguageParser {

    override val language = "elixir"

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        lines.forEachIndexed { index, line ->
            val lineNum = index + 1
            val trimmed = line.trim()
            // Only lines whose trimmed text starts with "#" are dropped here; every pattern below
            // is anchored at the line start, so a trailing comment after code does not affect
            // matching.
            if (trimmed.startsWith("#") || trimmed.isEmpty()) return@forEachIndexed

            // Imports
            IMPORT_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "module", lineNum))
                // Patterns are tried in a fixed order and the first match ends the line, so each
                // line yields at most one import or symbol.
                return@forEachIndexed
            }

            // Defmodule
            MODULE_REGEX.find(trimmed)?.let { match ->
                val endLine = findElixirEnd(lines, index)
                // The search starts at the head line itself, so its own "do" or "(" opens the
                // first level.
                symbols.add(ParsedSymbol(match.groupValues[1], "module", lineNum, endLine, trimmed))
                return@forEachIndexed
            }

            // Defprotocol
            PROTOCOL_REGEX.find(trimmed)?.let { match ->
                val endLine = findElixirEnd(lines, index)
                symbols.add(ParsedSymbol(match.groupValues[1], "protocol", lineNum, endLine, trimmed))
                return@forEachIndexed
            }

            // Defimpl
            IMPL_REGEX.find(trimmed)?.let { match ->
                val endLine = findElixirEnd(lines, index)
                symbols.add(ParsedSymbol(match.groupValues[1], "implementation", lineNum, endLine, trimmed))
                return@forEachIndexed
            }

            // Functions: def, defp
            DEF_REGEX.find(trimmed)?.let { match ->
                val endLine = findElixirEnd(lines, index)
                symbols.add(ParsedSymbol(match.groupValues[1], "function", lineNum, endLine, trimmed))
                return@forEachIndexed
            }

            // DEF_REGEX needs whitespace right after "def", so "defp" heads fail it and land here;
            // both are stored with kind "function".
            DEFP_REGEX.find(trimmed)?.let { match ->
                val endLine = findElixirEnd(lines, index)
                symbols.add(ParsedSymbol(match.groupValues[1], "function", lineNum, endLine, trimmed))
                return@forEachIndexed
            }

            // Macros
            MACRO_REGEX.find(trimmed)?.let { match ->
                val endLine = findElixirEnd(lines, index)
                // Likewise "defmacrop" fails this pattern, since "defmacro" must be followed by
                // whitespace.
                symbols.add(ParsedSymbol(match.groupValues[1], "macro", lineNum, endLine, trimmed))
                return@forEachIndexed
            }
        }

        val chunks = mutableListOf<ParsedChunk>()
        symbols.forEachIndexed { i, sym ->
            val start = sym.lineNumber - 1
            if (start < 0 || start >= lines.size) return@forEachIndexed
            val endLine = sym.endLine ?: sym.lineNumber
            val end = minOf(endLine, lines.size)
            chunks.add(ParsedChunk(sym.name, sym.kind, sym.lineNumber, endLine,
                lines.subList(start, end).joinToString("\n"), i))
        }

        return LanguageParseResult(
            symbols, imports, chunks,
            CodeAnalyzer.extractTypeRelations(symbols, language),
            CodeAnalyzer.extractCallEdges(symbols, chunks),
            CodeAnalyzer.computeMetrics(content, symbols, chunks)
        )
    }

    /**
     * Find end of Elixir block: tracks do/end and fn/end.
     */
    private fun findElixirEnd(lines: List<String>, fromLine: Int): Int {
        var depth = 0

        for (i in fromLine until lines.size) {
            // Each "do", "fn" or "(" on a line adds a level and each "end" or ")" removes one, so a
            // head split over lines runs on to its "do"; comments and keyword-form "do:" are ignored.
            val trimmed = lines[i].replace(COMMENT_REGEX, "").trim()

            // "def add(a, b), do: a + b" counts one "(" and one ")", with "do:" skipped, so depth
            // is 0 and the head's own line is returned; "def run(x) do" leaves depth at 1 until a
            // later "end".
            depth += BLOCK_OPENER_REGEX.findAll(trimmed).count() - BLOCK_END_REGEX.findAll(trimmed).count()
            if (depth <= 0) return i + 1
        }

        // With no closing line found, the head's own 1-based line number is returned, so the
        // symbol spans one line.
        return fromLine + 1
    }

    companion object {
        private val IMPORT_REGEX = Regex("^(?:alias|import|use|require)\\s+([\\w.]+)")
        private val MODULE_REGEX = Regex("^defmodule\\s+([\\w.]+)")
        private val PROTOCOL_REGEX = Regex("^defprotocol\\s+([\\w.]+)")
        private val IMPL_REGEX = Regex("^defimpl\\s+([\\w.]+)")
        private val DEF_REGEX = Regex("^def\\s+(\\w+[?!]?)")
        private val DEFP_REGEX = Regex("^defp\\s+(\\w+[?!]?)")
        private val MACRO_REGEX = Regex("^defmacro\\s+(\\w+[?!]?)")

        /** Block openers for Elixir: do, fn, and "(" of a head that goes on over lines */
        private val BLOCK_OPENER_REGEX = Regex("\\b(?:do|fn)\\b(?!:)|\\(")
        private val BLOCK_END_REGEX = Regex("\\bend\\b(?!:)|\\)")
        /**
         * A "#" followed by "{" is kept, so string interpolation is not cut off as a comment.
         */
        private val COMMENT_REGEX = Regex("#(?!\\{).*")
    }
}
