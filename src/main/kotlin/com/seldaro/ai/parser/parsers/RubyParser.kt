/*
 * Scans Ruby source line by line and turns recognisable lines into imports and symbols, then
 * passes the symbols to the shared chunking and analysis helpers. Each trimmed line is tried
 * against the patterns in a fixed order, and the first match ends work on that line, so that order
 * decides how an ambiguous line is classified. Module, class and def symbols get an end line from
 * findRubyEnd, which counts nested openers against `end` keywords.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class RubyParser : LanguageParser {
    override val language: String = "ruby"

    companion object {
        /**
         * Every pattern is anchored with ^ and runs on the trimmed line, so a keyword only counts
         * at the start of a statement; `x = require 'y'` is not an import.
         */
        private val REQUIRE_REGEX = Regex("""^require\s+['"]([^'"]+)['"]""")
        private val REQUIRE_RELATIVE_REGEX = Regex("""^require_relative\s+['"]([^'"]+)['"]""")
        private val INCLUDE_REGEX = Regex("""^(?:include|extend|prepend)\s+(\w[\w:]*)""")
        private val MODULE_REGEX = Regex("""^module\s+(\w[\w:]*)""")
        private val CLASS_REGEX = Regex("""^class\s+(\w[\w:]*)""")
        /**
         * The captured name keeps a leading `self.` and any trailing ?, ! or =, so `def
         * self.build!` yields `self.build!`.
         */
        private val DEF_REGEX = Regex("""^def\s+((?:self\.)?[\w?!=]+)""")
        private val ATTR_REGEX = Regex("""^attr_(?:accessor|reader|writer)\s+(.+)$""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false

        for ((index, line) in lines.withIndex()) {
            val lineNum = index + 1
            val trimmed = line.trim()

            // Only a line that is exactly =end once trimmed closes the block; every line before it
            // is skipped, even if it holds code.
            if (inBlockComment) {
                if (trimmed == "=end") inBlockComment = false
                continue
            }
            if (trimmed == "=begin") { inBlockComment = true; continue }
            if (trimmed.startsWith("#") || trimmed.isEmpty()) continue

            val requireMatch = REQUIRE_REGEX.find(trimmed)
            if (requireMatch != null) { imports.add(ParsedImport(requireMatch.groupValues[1], "file", lineNum)); continue }

            val requireRelativeMatch = REQUIRE_RELATIVE_REGEX.find(trimmed)
            if (requireRelativeMatch != null) { imports.add(ParsedImport(requireRelativeMatch.groupValues[1], "file", lineNum)); continue }

            val includeMatch = INCLUDE_REGEX.find(trimmed)
            // include, extend and prepend are all recorded as "module" imports of the named
            // constant, e.g. `include Comparable` gives Comparable.
            if (includeMatch != null) { imports.add(ParsedImport(includeMatch.groupValues[1], "module", lineNum)); continue }

            val moduleMatch = MODULE_REGEX.find(trimmed)
            if (moduleMatch != null) {
                // Indent is measured on the untrimmed line, with a tab counting as one column;
                // findRubyEnd only accepts an `end` at this indent or less.
                val indent = line.takeWhile { it == ' ' || it == '\t' }.length
                val endLine = findRubyEnd(lines, index, indent)
                symbols.add(ParsedSymbol(moduleMatch.groupValues[1], "module", lineNum, endLine, trimmed))
                continue
            }

            val classMatch = CLASS_REGEX.find(trimmed)
            if (classMatch != null) {
                val indent = line.takeWhile { it == ' ' || it == '\t' }.length
                val endLine = findRubyEnd(lines, index, indent)
                symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            val defMatch = DEF_REGEX.find(trimmed)
            if (defMatch != null) {
                val indent = line.takeWhile { it == ' ' || it == '\t' }.length
                val endLine = findRubyEnd(lines, index, indent)
                symbols.add(ParsedSymbol(defMatch.groupValues[1], "function", lineNum, endLine, trimmed))
                continue
            }

            val attrMatch = ATTR_REGEX.find(trimmed)
            if (attrMatch != null) {
                // `attr_reader :name, :age` splits into ":name" and " :age", which trimming and
                // colon removal turn into name and age, each a property with no end line.
                attrMatch.groupValues[1].split(",").forEach { attr ->
                    val name = attr.trim().replace(":", "")
                    if (name.isNotEmpty()) symbols.add(ParsedSymbol(name, "property", lineNum, null, trimmed))
                }
            }
        }

        // Chunks must be built first, because call edges and metrics both take them as input.
        val chunks = ParserUtils.buildIndentChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(
            symbols = symbols, imports = imports, chunks = chunks,
            typeRelations = typeRelations, callEdges = callEdges, metrics = metrics
        )
    }

    // Returns the 1-based line of the `end` that closes the block opened at fromLine.
    private fun findRubyEnd(lines: List<String>, fromLine: Int, baseIndent: Int): Int {
        // For a usual declaration such as `class Foo`, the declaration line is scanned first, so
        // its own keyword raises depth to 1.
        var depth = 0
        val openers = listOf("class", "module", "def", "do", "if", "unless", "case", "begin", "while", "until", "for")

        for (i in fromLine until lines.size) {
            val trimmed = lines[i].trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue

            val indent = lines[i].takeWhile { it == ' ' || it == '\t' }.length

            var opened = false
            for (opener in openers) {
                // A keyword counts only as a whole first word, so `define_method` does not match
                // def and `do_work` does not match do.
                if (trimmed.startsWith("${opener} ") || trimmed == opener) { depth++; opened = true; break }
            }

            // `def foo; end` opens and closes on one line and returns that line. Trace: `def a` at
            // indent 2 (depth 1), `if x` (2), `end` (1), `end` at indent 2 (0, returned).
            if (trimmed == "end" || trimmed.startsWith("end ") || trimmed.startsWith("end;") ||
                (opened && (trimmed.endsWith("; end") || trimmed.endsWith(";end")))) {
                depth--
                if (depth <= 0 && indent <= baseIndent) return i + 1
            }
        }
        // An unclosed block is treated as running to the last line.
        return lines.size
    }
}
