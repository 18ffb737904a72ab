/*
 * Scans Kotlin source one line at a time with regexes and records imports and declared symbols:
 * classes, objects, companion objects, typealiases, functions and properties. Each line is tried
 * against the patterns in a fixed order, and the first match ends work on that line, so a line
 * yields at most one import or symbol. A flag carried from line to line skips block comments.
 * After the scan, ParserUtils builds chunks from the symbols, and CodeAnalyzer uses the symbols
 * and chunks to derive type relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Parser for Kotlin source files.
 */
class KotlinParser : LanguageParser {

    override val language: String = "kotlin"

    companion object {
        private val IMPORT_REGEX = Regex("""^import\s+(.+)$""")
        /**
         * The modifier-prefixed alternatives come before bare class. So for "private data class
         * User(" the match is " data class User", including the leading space, and group 1 is
         * "User".
         */
        private val CLASS_DECL_REGEX = Regex("""(?:^|\s)(?:data\s+class|sealed\s+class|abstract\s+class|open\s+class|enum\s+class|annotation\s+class|class|object|interface)\s+(\w+)""")
        private val COMPANION_OBJECT_REGEX = Regex("""companion\s+object""")
        private val TYPEALIAS_REGEX = Regex("""^(?:(?:private|internal|public)\s+)?typealias\s+(\w+)""")
        /**
         * Optional type parameters and receiver types are skipped before the name is captured. In
         * "fun <T> List<T>.second()", the pattern consumes "<T> " and "List<T>." and captures
         * "second". The pattern is not anchored, so it can match anywhere in the line.
         */
        private val FUNCTION_REGEX = Regex("""(?:(?:suspend|override|open|abstract|private|internal|public|protected|inline|infix|operator|tailrec)\s+)*fun\s+(?:<[^>]+>\s*)?(?:[\w<>?,*\s]+\.)*(\w+)""")
        /**
         * Anchored to the start of the trimmed line, so a val or var that appears mid-line is not
         * recorded.
         */
        private val PROPERTY_REGEX = Regex("""^(?:(?:override|open|abstract|private|internal|public|protected|lateinit|const|lazy)\s+)*(?:val|var)\s+(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")

        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false
        // lineNum is 1-based for the stored symbols, while idx stays 0-based for the ParserUtils
        // calls.
        lines.forEachIndexed { idx, line ->
            val lineNum = idx + 1
            val trimmed = line.trim()

            // Track block comments
            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                return@forEachIndexed
            }
            if (trimmed.startsWith("/*")) {
                inBlockComment = true
                if (trimmed.contains("*/")) inBlockComment = false
                return@forEachIndexed
            }
            if (trimmed.startsWith("//")) return@forEachIndexed
            if (trimmed.isEmpty()) return@forEachIndexed

            // Imports
            IMPORT_REGEX.find(trimmed)?.let { m ->
                imports.add(ParsedImport(m.groupValues[1].trim(), "symbol", lineNum))
                return@forEachIndexed
            }

            // Skip package declarations and annotations
            if (trimmed.startsWith("package ")) return@forEachIndexed
            // Annotation lines that mention class or fun fall through, so "@Serializable data
            // class X" still reaches the class pattern.
            if (trimmed.startsWith("@") && !trimmed.contains("class") && !trimmed.contains("fun")) return@forEachIndexed

            // Class / object / interface
            CLASS_DECL_REGEX.find(trimmed)?.let { m ->
                val name = m.groupValues[1]
                // Kind is chosen by substring order over the matched declaration keyword only,
                // without the declared name.
                val kind = detectKotlinClassKind(m.value.removeSuffix(name))
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(name, kind, lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Companion object
            if (COMPANION_OBJECT_REGEX.find(trimmed) != null) {
                // An unnamed "companion object {" gets here because the class pattern needs a word
                // after object. A named companion is caught above as kind object.
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol("companion", "object", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Typealias
            TYPEALIAS_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "typealias", lineNum, null, trimmed))
                // Typealiases have no end line and keep the whole trimmed line as their signature.
                return@forEachIndexed
            }

            // Functions
            FUNCTION_REGEX.find(trimmed)?.let { m ->
                val name = m.groupValues[1]
                // When ParserUtils.opensBlock reports no block, as with expression bodies or
                // abstract declarations, the function ends on its own line.
                val endLine = if (ParserUtils.opensBlock(lines, idx)) ParserUtils.findClosingBrace(lines, idx) else lineNum
                symbols.add(ParsedSymbol(name, "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Properties
            PROPERTY_REGEX.find(trimmed)?.let { m ->
                symbols.add(ParsedSymbol(m.groupValues[1], "property", lineNum, null, ParserUtils.extractSignature(trimmed)))
            }
        }

        // Chunks are built after the full scan because findClosingBrace may point past lines
        // already visited. CodeAnalyzer needs these chunks for call edges and metrics.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Receives only the keyword text, such as " enum class ", which maps to "enum". Open and plain
     * classes fall through to "class".
     */
    private fun detectKotlinClassKind(line: String): String {
        return when {
            line.contains("data class") -> "data_class"
            line.contains("sealed class") -> "sealed_class"
            line.contains("abstract class") -> "abstract_class"
            line.contains("enum class") -> "enum"
            line.contains("annotation class") -> "annotation"
            line.contains("interface") -> "interface"
            line.contains("object") -> "object"
            else -> "class"
        }
    }
}
