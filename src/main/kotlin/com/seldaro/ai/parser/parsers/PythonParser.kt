/*
 * Scans Python source line by line. from-import and import statements become imports, and class
 * and def headers become symbols whose end line comes from indentation. Lines starting with a
 * triple quote are skipped through a flag that spans lines, and comments, blank lines and
 * decorator lines are also ignored. Each line takes the first matching pattern and then moves on.
 * Indentation-based chunks built from the symbols feed CodeAnalyzer for type relations, call edges
 * and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class PythonParser : LanguageParser {
    override val language = "python"

    companion object {
        private val FROM_IMPORT_REGEX = Regex("""^from\s+(\S+)\s+import\s+(.+)$""")
        private val IMPORT_REGEX = Regex("""^import\s+(.+)$""")
        private val CLASS_DECL_REGEX = Regex("""^class\s+(\w+)""")
        private val FUNCTION_REGEX = Regex("""^(?:async\s+)?def\s+(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        lines.forEachIndexed { index, line ->
            val lineNum = index + 1
            val trimmed = line.trim()

            if (inBlockComment) {
                // The line containing the closing quotes is skipped entirely.
                if (trimmed.contains("\"\"\"") || trimmed.contains("'''")) inBlockComment = false
                return@forEachIndexed
            }
            if (trimmed.startsWith("\"\"\"") || trimmed.startsWith("'''")) {
                val quote = if (trimmed.startsWith("\"\"\"")) "\"\"\"" else "'''"
                // The first three characters are dropped so the opening quotes are not counted.
                // For '"""Doc."""' the remainder 'Doc."""' still contains the quote, so the flag
                // stays off.
                if (trimmed.drop(3).contains(quote)) return@forEachIndexed // single-line docstring
                inBlockComment = true
                return@forEachIndexed
            }
            // Decorator lines are skipped, so the following def or class line marks the symbol's
            // start.
            if (trimmed.startsWith("#") || trimmed.isEmpty() || trimmed.startsWith("@")) return@forEachIndexed

            // from x import y
            FROM_IMPORT_REGEX.find(trimmed)?.let { m ->
                val module = m.groupValues[1]
                // Trailing comments are cut off. For a parenthesized list, following lines are
                // appended until a ')' appears or the file ends. For example, "from a import (",
                // "b,", "c as d)" gives imports "a.b" and "a.c", both at the first line's number.
                var spec = m.groupValues[2].substringBefore("#")
                if (spec.trim().startsWith("(")) {
                    var next = index + 1
                    while (!spec.contains(")") && next < lines.size) {
                        spec += "," + lines[next].substringBefore("#")
                        next++
                    }
                }
                // Aliases are dropped in favour of the imported name, and empty pieces left by
                // extra commas are removed.
                val names = spec.replace("(", "").replace(")", "").split(",")
                    .map { it.trim().split(" as ").first().trim() }
                    .filter { it.isNotEmpty() }
                names.forEach { name ->
                    imports.add(ParsedImport("$module.$name", "symbol", lineNum))
                }
                return@forEachIndexed
            }

            // import x
            IMPORT_REGEX.find(trimmed)?.let { m ->
                m.groupValues[1].split(",").forEach { name ->
                    imports.add(ParsedImport(name.trim().split(" as ").first().trim(), "module", lineNum))
                }
                return@forEachIndexed
            }

            // Class
            CLASS_DECL_REGEX.find(trimmed)?.let { m ->
                val indent = line.takeWhile { it == ' ' || it == '\t' }.length
                val endLine = ParserUtils.findIndentEnd(lines, index, indent)
                symbols.add(ParsedSymbol(m.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Function
            FUNCTION_REGEX.find(trimmed)?.let { m ->
                val indent = line.takeWhile { it == ' ' || it == '\t' }.length
                val endLine = ParserUtils.findIndentEnd(lines, index, indent)
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }
        }

        // Chunks are built from the symbol list after the loop, before the analyzers that depend
        // on them run.
        val chunks = ParserUtils.buildIndentChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
