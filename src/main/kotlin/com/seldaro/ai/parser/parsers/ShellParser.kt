/*
 * Scans shell script text line by line to collect sourced files as imports and functions, exports,
 * readonly/declare variables and aliases as symbols, then hands them to ParserUtils and
 * CodeAnalyzer for chunks, type relations, call edges and metrics. Patterns are tried in a fixed
 * order and the first match ends processing of that line. The whole trimmed line is kept as each
 * symbol's signature, and aliases are recorded with the variable kind.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Shell script parser for functions, sourced files, exports, declarations and aliases.
 */
class ShellParser : LanguageParser {
    override val language = "shell"

    companion object {
        /**
         * Covers both "source f" and ". f"; the capture stops at a quote, semicolon or whitespace,
         * so source "$DIR/lib.sh" gives "$DIR/lib.sh".
         */
        private val SOURCE_REGEX = Regex("""^(?:source|\.)\s+['"]?([^'";\s]+)""")
        private val FUNCTION_KEYWORD_REGEX = Regex("""^function\s+(\w+)""")  // function foo
        /**
         * Matches only when "{" is on the same line as "foo()".
         */
        private val FUNCTION_PAREN_REGEX = Regex("""^(\w+)\s*\(\)\s*\{""")   // foo() {
        /**
         * The name must be followed directly by "=", so "export PATH" alone is not recorded.
         */
        private val EXPORT_REGEX = Regex("""^export\s+(\w+)=""")
        /**
         * At most one flag group is allowed: "declare -a arr" gives "arr", but "declare -r -x X"
         * does not match.
         */
        private val READONLY_DECLARE_REGEX = Regex("""^(?:readonly|declare)\s+(?:-\w+\s+)?(\w+)""")
        private val ALIAS_REGEX = Regex("""^alias\s+(\w+)=""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        for ((index, line) in lines.withIndex()) {
            val lineNum = index + 1
            val trimmed = line.trim()

            // Also skips a shebang line, since it starts with "#".
            if (trimmed.startsWith("#") || trimmed.isEmpty()) continue

            // source / . imports
            val sourceMatch = SOURCE_REGEX.find(trimmed)
            if (sourceMatch != null) {
                imports.add(ParsedImport(name = sourceMatch.groupValues[1], kind = "file", lineNumber = lineNum))
                continue
            }

            // function foo { } or function foo() { }
            val functionKeywordMatch = FUNCTION_KEYWORD_REGEX.find(trimmed)
            if (functionKeywordMatch != null) {
                // The keyword form may put its brace on a later line, so it uses findShellEnd
                // rather than brace matching alone.
                val endLine = findShellEnd(lines, index)
                symbols.add(ParsedSymbol(name = functionKeywordMatch.groupValues[1], kind = "function", lineNumber = lineNum, endLine = endLine, signature = trimmed))
                continue
            }

            // foo() { or foo () {
            val functionParenMatch = FUNCTION_PAREN_REGEX.find(trimmed)
            if (functionParenMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(name = functionParenMatch.groupValues[1], kind = "function", lineNumber = lineNum, endLine = endLine, signature = trimmed))
                continue
            }

            // export VAR=
            val exportMatch = EXPORT_REGEX.find(trimmed)
            if (exportMatch != null) {
                symbols.add(ParsedSymbol(name = exportMatch.groupValues[1], kind = "variable", lineNumber = lineNum, signature = trimmed))
                continue
            }

            // readonly/declare VAR
            val readonlyDeclareMatch = READONLY_DECLARE_REGEX.find(trimmed)
            if (readonlyDeclareMatch != null) {
                symbols.add(ParsedSymbol(name = readonlyDeclareMatch.groupValues[1], kind = "variable", lineNumber = lineNum, signature = trimmed))
                continue
            }

            // alias
            val aliasMatch = ALIAS_REGEX.find(trimmed)
            if (aliasMatch != null) {
                symbols.add(ParsedSymbol(name = aliasMatch.groupValues[1], kind = "variable", lineNumber = lineNum, signature = trimmed))
            }
        }

        // Chunks come first because call-edge extraction and metrics both take them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /** Find the end of a shell function — matching braces, or a "}" on its own line */
    private fun findShellEnd(lines: List<String>, fromLine: Int): Int {
        // Check if there's an opening brace on the same line
        val line = lines[fromLine].trim()
        if (line.contains("{")) {
            return ParserUtils.findClosingBrace(lines, fromLine)
        }
        // Look for the "}" on its own line
        for (i in (fromLine + 1) until lines.size) {
            // Returns the 1-based number of the first later line that is just "}": for a
            // declaration at index 4 with "}" at index 9, the result is 10.
            if (lines[i].trim() == "}") return i + 1
        }
        // Fallback: the declaration line itself
        return fromLine + 1
    }
}
