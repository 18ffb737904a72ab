/*
 * Extracts Haskell imports and declarations by testing each trimmed line against regular
 * expressions in a fixed order, where the first match wins. The extents of data, class and
 * instance blocks come from indentation via findHaskellBlockEnd, and chunks are cut here from
 * those extents. The symbols and chunks then feed CodeAnalyzer for type relations, call edges and
 * metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedChunk
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol

class HaskellParser : LanguageParser {
    override val language = "haskell"

    companion object {
        private val IMPORT_REGEX = Regex("""^import\s+(?:qualified\s+)?([\w.]+)""")
        private val DATA_REGEX = Regex("""^data\s+(\w+)""")
        private val NEWTYPE_REGEX = Regex("""^newtype\s+(\w+)""")
        private val TYPE_ALIAS_REGEX = Regex("""^type\s+(\w+)""")
        /**
         * The lazy prefix skips a constraint context, e.g. `class Eq a => Ord a where` captures
         * Ord; exactly one type variable is expected before `where`.
         */
        private val CLASS_REGEX = Regex("""^class\s+.*?(\w+)\s+\w+\s+where""")
        /**
         * Groups 1 and 2 are the first two words after `instance`, so `instance Show Foo where`
         * yields the name `Show Foo`.
         */
        private val INSTANCE_REGEX = Regex("""^instance\s+.*?(\w+)\s+(\w+)""")
        private val TYPE_SIG_REGEX = Regex("""^(\w+)\s+::""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        lines.forEachIndexed { index, line ->
            val lineNum = index + 1
            val trimmed = line.trim()

            if (trimmed.startsWith("--") || trimmed.isEmpty()) return@forEachIndexed
            if (trimmed.startsWith("{-")) return@forEachIndexed
            if (trimmed.startsWith("module ")) return@forEachIndexed

            IMPORT_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(name = m.groupValues[1], kind = "module", lineNumber = lineNum))
                return@forEachIndexed
            }
            DATA_REGEX.find(trimmed)?.let { m ->
                val endLine = findHaskellBlockEnd(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "type", lineNum, endLine, trimmed))
                return@forEachIndexed
            }
            NEWTYPE_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "type", lineNum, signature = trimmed))
                return@forEachIndexed
            }
            TYPE_ALIAS_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "typealias", lineNum, signature = trimmed))
                return@forEachIndexed
            }
            CLASS_REGEX.find(trimmed)?.let { m ->
                val endLine = findHaskellBlockEnd(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "class", lineNum, endLine, trimmed))
                return@forEachIndexed
            }
            INSTANCE_REGEX.find(trimmed)?.let { m ->
                val endLine = findHaskellBlockEnd(lines, index)
                symbols.add(ParsedSymbol("${m.groupValues[1]} ${m.groupValues[2]}", "instance", lineNum, endLine, trimmed))
                return@forEachIndexed
            }
            // Signatures are matched on trimmed text, so indented method signatures inside a class
            // body also become function symbols with no end line.
            TYPE_SIG_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, signature = trimmed))
            }
        }

        // Each chunk spans the symbol's start line through its end line inclusive, because
        // subList's exclusive end equals the 1-based end line; a symbol without an end line gives
        // a one-line chunk, and idx is its position in the symbol list.
        val chunks = symbols.mapIndexed { idx, sym ->
            val startIdx = sym.lineNumber - 1
            if (startIdx < 0 || startIdx >= lines.size) return@mapIndexed null
            val endIdx = (sym.endLine ?: sym.lineNumber).coerceAtMost(lines.size)
            ParsedChunk(sym.name, sym.kind, sym.lineNumber, sym.endLine ?: sym.lineNumber,
                lines.subList(startIdx, endIdx).joinToString("\n"), idx)
        }.filterNotNull()

        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    private fun findHaskellBlockEnd(lines: List<String>, fromLine: Int): Int {
        val baseIndent = lines[fromLine].takeWhile { it == ' ' || it == '\t' }.length
        for (i in fromLine + 1 until lines.size) {
            val line = lines[i]
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            val indent = line.takeWhile { it == ' ' || it == '\t' }.length
            if (indent <= baseIndent) return i
        }
        return lines.size
    }
}
