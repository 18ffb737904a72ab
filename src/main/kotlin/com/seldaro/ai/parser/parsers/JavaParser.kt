/*
 * Scans Java source line by line with regular expressions, recording imports and declarations of
 * annotation types, classes, interfaces, enums and methods. Block comments, comment lines, blank
 * lines, package lines and most annotation lines are skipped. Every other line is tried against
 * the patterns in a fixed order, and the first match ends its processing, so a line yields at most
 * one entry. End lines come from ParserUtils brace matching. After the scan the symbols are
 * chunked and passed to CodeAnalyzer for type relations, call edges and metrics, all bundled into
 * a LanguageParseResult.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Regex-based parser for Java source files.
 *
 * Symbol extraction:
 *  - Imports: import statements (including static imports)
 *  - Classes/Interfaces/Enums: class, interface, enum declarations
 *  - Methods: public/private/protected/static method signatures
 *  - Annotations: @interface type declarations
 */
class JavaParser : LanguageParser {
    override val language = "java"

    companion object {
        /**
         * Group 1 is non-empty only for static imports and group 2 runs to the last semicolon,
         * e.g. "import static java.lang.Math.max;" gives "static " and "java.lang.Math.max".
         */
        private val IMPORT_REGEX = Regex("""^import\s+(static\s+)?(.+);""")

        /**
         * Not anchored, so the keyword is found anywhere in the trimmed line; group 1 is the name
         * after it.
         */
        private val TYPE_DECL_REGEX = Regex(
            """(?:(?:public|private|protected|abstract|static|final|strictfp)\s+)*""" +
            """(?:class|interface|enum)\s+(\w+)"""
        )

        /**
         * A lazy run of type characters and whitespace, then the name before "(", e.g. "public
         * List<String> getNames() {" gives "getNames"; statements like "return foo(" also match
         * and are filtered in parse.
         */
        private val METHOD_REGEX = Regex(
            """(?:(?:public|private|protected|static|abstract|synchronized|final|native|default)\s+)*""" +
            """(?:[\w<>\[\],\s]+?)\s+(\w+)\s*\("""
        )

        private val ANNOTATION_TYPE_REGEX = Regex(
            """(?:(?:public|private|protected)\s+)?@interface\s+(\w+)"""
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
            // Skip package declarations and annotations that aren't interface defs
            if (trimmed.startsWith("package ")) continue
            // Annotation lines are dropped unless they contain "interface", which lets "@interface
            // Name" reach the annotation-type check.
            if (trimmed.startsWith("@") && !trimmed.contains("interface")) continue

            // ── Import ──────────────────────────────────────────────────────
            val importMatch = IMPORT_REGEX.find(trimmed)
            if (importMatch != null) {
                val isStatic = importMatch.groupValues[1].isNotEmpty()
                imports.add(ParsedImport(importMatch.groupValues[2], if (isStatic) "static" else "symbol", lineNum))
                continue
            }

            // ── Annotation type ─────────────────────────────────────────────
            val annotationMatch = ANNOTATION_TYPE_REGEX.find(trimmed)
            // Must run before the type check, because TYPE_DECL_REGEX would also find "interface
            // Name" inside "@interface Name" and record it as an interface.
            if (annotationMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(annotationMatch.groupValues[1], "annotation", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // ── Type declaration (class/interface/enum) ──────────────────────
            val typeMatch = TYPE_DECL_REGEX.find(trimmed)
            if (typeMatch != null) {
                val kind    = detectJavaTypeKind(trimmed)
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(typeMatch.groupValues[1], kind, lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // ── Method ──────────────────────────────────────────────────────
            METHOD_REGEX.find(trimmed)?.let { m ->
                val name = m.groupValues[1]
                // Filter out keywords that look like methods
                val reservedWords = listOf("if", "else", "for", "while", "switch", "catch", "return", "new", "throw")
                // The matched text is split on non-word runs and rejected if any token is a
                // control keyword, e.g. "} else if (x) {" matches with name "if" but is dropped
                // for "else".
                if (m.value.split(Regex("""\W+""")).any { it in reservedWords }) return@let
                // When ParserUtils.opensBlock reports no block, the method ends on its start line.
                val endLine = if (ParserUtils.opensBlock(lines, idx)) ParserUtils.findClosingBrace(lines, idx) else lineNum
                symbols.add(ParsedSymbol(name, "method", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                return@let
            }
        }

        // Chunks are built first because call-edge extraction and metrics both read them.
        val chunks        = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Substring test on the whole line, checking interface before enum; a line containing neither
     * word is a class.
     */
    private fun detectJavaTypeKind(line: String): String = when {
        line.contains("interface") -> "interface"
        line.contains("enum")      -> "enum"
        else                       -> "class"
    }
}
