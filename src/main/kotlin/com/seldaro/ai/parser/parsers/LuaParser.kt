package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedChunk
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Parser for Lua source files.
 */
class LuaParser : LanguageParser {

    override val language: String = "lua"

    companion object {
        /**
         * This matches both require("x") and require "x" anywhere on the line. A line like local
         * json = require("json") is recorded only as an import and not checked for functions.
         */
        private val REQUIRE_REGEX = Regex("""require\s*\(?['"]([^'"]+)['"]\)?""")
        private val FUNCTION_REGEX = Regex("""^(?:local\s+)?function\s+([\w.:]+)\s*\(""")
        private val VAR_FUNCTION_REGEX = Regex("""^(?:local\s+)?([\w.]+)\s*=\s*function\s*\(""")
        private val MODULE_TABLE_REGEX = Regex("""^local\s+(\w+)\s*=\s*\{\}""")
        private val BLOCK_OPEN_REGEX = Regex("""\b(?:function|if|do|repeat)\b""")
        private val BLOCK_CLOSE_REGEX = Regex("""\b(?:end|until)\b""")
        private val STRING_OR_COMMENT_REGEX = Regex("""--.*|"(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")

        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        lines.forEachIndexed { idx, line ->
            val lineNum = idx + 1
            val trimmed = line.trim()

            if (trimmed.startsWith("--")) return@forEachIndexed
            if (trimmed.isEmpty()) return@forEachIndexed

            // require
            REQUIRE_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "module", lineNum))
                return@forEachIndexed
            }

            // Functions
            FUNCTION_REGEX.find(trimmed)?.let { m ->
                val endLine = findLuaEnd(lines, idx)
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Local/var function assignments
            VAR_FUNCTION_REGEX.find(trimmed)?.let { m ->
                val endLine = findLuaEnd(lines, idx)
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Module tables
            MODULE_TABLE_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "variable", lineNum, null, trimmed))
            }
        }

        // Build chunks using end keyword
        val chunks = mutableListOf<ParsedChunk>()
        symbols.forEachIndexed { i, sym ->
            val startIdx = sym.lineNumber - 1
            if (startIdx < 0 || startIdx >= lines.size) return@forEachIndexed
            // Module tables have no endLine and become one-line chunks.
            val endLine = sym.endLine ?: sym.lineNumber
            val chunkLines = lines.subList(startIdx, minOf(endLine, lines.size))
            chunks.add(ParsedChunk(sym.name, sym.kind, sym.lineNumber, endLine, chunkLines.joinToString("\n"), i))
        }

        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Find the closing `end` of a Lua block, accounting for nesting keywords.
     */
    private fun findLuaEnd(lines: List<String>, fromLine: Int): Int {
        var depth = 0
        for (i in fromLine until lines.size) {
            // Strings and comments are dropped, so words inside them are not counted as keywords.
            val trimmed = lines[i].trim().replace(STRING_OR_COMMENT_REGEX, "")
            // Count every block-opening and closing keyword on the line as a whole word, so a
            // one-line `if … end` or inline function balances on its own line and an identifier such
            // as `done` opens nothing. A `for` or `while` block is counted by its `do`.
            depth += BLOCK_OPEN_REGEX.findAll(trimmed).count()
            val closes = BLOCK_CLOSE_REGEX.findAll(trimmed).count()
            // The value returned is the 1-based number of the end line that brings depth back to
            // zero.
            if (closes > 0) {
                depth -= closes
                if (depth <= 0) return i + 1
            }
        }
        // With no balancing end, the symbol ends on its own declaration line.
        return fromLine + 1
    }
}
