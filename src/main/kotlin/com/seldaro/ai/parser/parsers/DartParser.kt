/*
 * Scans Dart source line by line. Import, export and part directives become imports, while class,
 * mixin, extension, enum, typedef and function declarations become symbols. Block comments, line
 * comments and blank lines are skipped first. Each remaining trimmed line is tried against
 * anchored regexes in a fixed order, and the first match claims it. Function candidates must also
 * pass a keyword filter and braceAfterParams. The collected symbols then feed chunk building and
 * the CodeAnalyzer passes.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class DartParser : LanguageParser {
    override val language = "dart"

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        for ((idx, line) in lines.withIndex()) {
            val lineNum = idx + 1
            val trimmed = line.trim()

            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (trimmed.startsWith("/*")) {
                inBlockComment = true
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (trimmed.startsWith("//") || trimmed.isEmpty()) continue

            // Imports
            val importMatch = IMPORT_REGEX.find(trimmed)
            if (importMatch != null) {
                // The quoted URI is stored as written, so "import 'dart:async';" gives
                // "dart:async". Any "as", "show" or "hide" clause after the closing quote is
                // ignored.
                imports.add(ParsedImport(importMatch.groupValues[1], "module", lineNum))
                continue
            }

            // Export/Part
            val exportPartMatch = EXPORT_PART_REGEX.find(trimmed)
            if (exportPartMatch != null) {
                // These directives are recorded with kind "file", but only when the target is
                // quoted; "part of my_lib;" with a bare library name does not match.
                imports.add(ParsedImport(exportPartMatch.groupValues[1], "file", lineNum))
                continue
            }

            // Class
            val classMatch = CLASS_DECL_REGEX.find(trimmed)
            if (classMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Mixin
            val mixinMatch = MIXIN_REGEX.find(trimmed)
            if (mixinMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(mixinMatch.groupValues[1], "mixin", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Extension
            val extensionMatch = EXTENSION_REGEX.find(trimmed)
            if (extensionMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(extensionMatch.groupValues[1], "extension", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Enum
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Typedef
            val typedefMatch = TYPEDEF_REGEX.find(trimmed)
            if (typedefMatch != null) {
                // Typedefs get no end line and keep the whole trimmed line as their signature;
                // "typedef Json = Map<String, dynamic>;" gives "Json".
                symbols.add(ParsedSymbol(typedefMatch.groupValues[1], "typealias", lineNum, null, trimmed))
                continue
            }

            // Functions
            FUNCTION_REGEX.find(trimmed)?.let { m ->
                val name = m.groupValues[1]
                val skip = listOf("if", "for", "while", "switch", "catch", "return", "new", "const", "final", "var", "else")
                // Requiring "{" after the parameter list filters out plain calls like "print(x);", arrow
                // bodies and abstract declarations; the skip list handles control statements such
                // as "if (x) {" and "else if (y) {", whose keyword lands in the name group.
                if (name !in skip && braceAfterParams(trimmed, m.range.last)) {
                    // Top-level functions and methods inside classes are both stored with kind
                    // "function". For "Future<void> load(String id) async {", the prefix is
                    // "Future<void> " and the name is "load".
                    val endLine = ParserUtils.findClosingBrace(lines, idx)
                    symbols.add(ParsedSymbol(name, "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                }
            }
        }

        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Counts parentheses starting from the "(" at index open. At the ")" that brings depth back to
     * zero, it reports whether a "{" occurs anywhere from there to the end of the line. For "void
     * f((int, int) p) {", depth goes 1, 2, 1, 0 and the brace is found. If the parentheses never
     * close on this line, as with a parameter list spread over several lines, it returns false and
     * nothing is recorded.
     */
    private fun braceAfterParams(line: String, open: Int): Boolean {
        var depth = 0
        for (i in open until line.length) {
            when (line[i]) {
                '(' -> depth++
                ')' -> if (--depth == 0) return line.indexOf('{', i) >= 0
            }
        }
        return false
    }

    companion object {
        private val IMPORT_REGEX = Regex("""^import\s+['"]([^'"]+)['"]""")
        private val EXPORT_PART_REGEX = Regex("""^(?:export|part|part of)\s+['"]([^'"]+)['"]""")
        private val CLASS_DECL_REGEX = Regex("""^(?:(?:abstract|sealed|final|base|interface)\s+)*class\s+(\w+)""")
        private val MIXIN_REGEX = Regex("""^mixin\s+(\w+)""")
        private val EXTENSION_REGEX =
            Regex("""^extension\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^enum\s+(\w+)""")
        private val TYPEDEF_REGEX = Regex("""^typedef\s+(\w+)""")
        /**
         * Leading words, each with an optional single generic argument list, are consumed as a
         * prefix, and the last word before "(" becomes the name; "static int count(" gives
         * "count".
         */
        private val FUNCTION_REGEX =
            Regex("""^(?:static\s+|Future\s*<[^>]*>\s+|Stream\s*<[^>]*>\s+|(?:\w+(?:<[^>]*>)?\s+))*(\w+)\s*\(""")
    }
}
