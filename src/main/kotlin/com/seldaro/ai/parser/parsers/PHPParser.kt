/*
 * Scans PHP source one trimmed line at a time with start-anchored patterns. Namespace, use and
 * require/include lines become imports; trait, interface, class, enum, function and constant
 * declarations become symbols. A block-comment flag carried across iterations skips comment lines.
 * Each line produces at most one result, because every match jumps to the next line, so the order
 * of the checks decides precedence. The finished symbol list is then turned into brace-based
 * chunks, and the symbols and chunks feed CodeAnalyzer for type relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class PHPParser : LanguageParser {
    override val language = "php"

    companion object {
        private val NAMESPACE_REGEX = Regex("""^namespace\s+([\w\\]+)""")
        private val USE_REGEX = Regex("""^use\s+([\w\\]+)""")
        /**
         * Only a quoted literal path directly after the keyword is captured; a path built by
         * concatenation or wrapped in parentheses does not match.
         */
        private val REQUIRE_REGEX = Regex("""^(?:require|require_once|include|include_once)\s+['"]([^'"]+)['"]""")
        private val TRAIT_REGEX = Regex("""^(?:(?:abstract|final)\s+)?trait\s+(\w+)""")
        private val INTERFACE_REGEX = Regex("""^interface\s+(\w+)""")
        private val CLASS_DECL_REGEX = Regex("""^(?:(?:abstract|final)\s+)?class\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^enum\s+(\w+)""")
        /**
         * Any run of modifiers may come before the keyword, so "public static function load"
         * captures "load". An anonymous "function (" has no name after the whitespace and does not
         * match.
         */
        private val FUNCTION_REGEX = Regex("""^(?:(?:public|private|protected|static|abstract|final)\s+)*function\s+(\w+)""")
        /**
         * At most one visibility modifier is allowed before the keyword.
         */
        private val CONST_REGEX = Regex("""^(?:(?:public|private|protected)\s+)?const\s+(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        lines.forEachIndexed { index, line ->
            val lineNum = index + 1
            val trimmed = line.trim()

            // The line that holds the closing marker is skipped as a whole, so code after the
            // marker on that line is not scanned.
            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                return@forEachIndexed
            }
            if (trimmed.startsWith("/*") || trimmed.startsWith("/**")) {
                inBlockComment = true
                if (trimmed.contains("*/") && !trimmed.endsWith("/*")) inBlockComment = false
                return@forEachIndexed
            }
            // Lines starting with '#' are skipped, including "#[...]" attribute lines, as are the
            // PHP open and close tags.
            if (trimmed.startsWith("//") || trimmed.startsWith("#") || trimmed.isEmpty() || trimmed == "<?php" || trimmed == "?>") {
                return@forEachIndexed
            }

            // Namespace (treat as import)
            NAMESPACE_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "namespace", lineNum))
                return@forEachIndexed
            }

            // Use statements
            USE_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "symbol", lineNum))
                return@forEachIndexed
            }

            // Require/include
            REQUIRE_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1], "file", lineNum))
                return@forEachIndexed
            }

            // Trait
            TRAIT_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "trait", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Interface
            INTERFACE_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "interface", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Class
            CLASS_DECL_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Enum
            ENUM_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(m.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Function/method
            FUNCTION_REGEX.find(trimmed)?.let { m ->
                val endLine = if (trimmed.contains("{") || bodyFollows(lines, index)) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(m.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Const
            CONST_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "constant", lineNum, null, trimmed))
                return@forEachIndexed
            }
        }

        // Chunks need the complete symbol list, and call edges need the chunks, so these steps
        // must run after the loop and in this order.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Reads characters from the declaration line onward and decides on whichever of '{' or ';'
     * comes first. For example, "function f($a," followed by "{" on a later line gives true.
     * Reaching the end of the file without either gives false.
     */
    private fun bodyFollows(lines: List<String>, index: Int): Boolean {
        for (i in index until lines.size) {
            for (c in lines[i]) {
                if (c == '{') return true
                if (c == ';') return false
            }
        }
        return false
    }
}
