/*
 * Reads C, C++ and Objective-C source one line at a time and turns each line into at most one
 * import or symbol. The regex checks run in a fixed order, and the first match ends work on that
 * line through `continue`, so the order decides which kind a line gets. A block-comment flag
 * carries over from line to line. Once every line is scanned, the symbol list is passed to
 * ParserUtils to build brace chunks, and symbols plus chunks are passed to CodeAnalyzer for
 * relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class CParser(override val language: String = "c") : LanguageParser {

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        for (index in lines.indices) {
            val line = lines[index]
            // Symbol and import line numbers are 1-based.
            val lineNum = index + 1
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

            // Includes
            val incMatch = INCLUDE_REGEX.find(trimmed)
            if (incMatch != null) {
                val path = incMatch.groupValues[1]
                // For example, `#include <stdio.h>` gives path "stdio.h" with kind "system", and
                // `#include "a.h"` gives kind "file".
                val kind = if (trimmed.contains("<")) "system" else "file"
                imports.add(ParsedImport(path, kind, lineNum))
                continue
            }

            // Macros
            val macroMatch = MACRO_REGEX.find(trimmed)
            if (macroMatch != null) {
                // For example, `#define MAX(a, b) ...` records "MAX", and the whole trimmed line
                // is kept as its signature.
                symbols.add(ParsedSymbol(macroMatch.groupValues[1], "macro", lineNum, signature = trimmed))
                continue
            }

            // Objective-C interface
            if (trimmed.startsWith("#")) {
                // other # directives skip
            } else {
                val objcIface = OBJC_INTERFACE_REGEX.find(trimmed)
                if (objcIface != null) {
                    // The end comes from the next "@end" line, not from brace matching.
                    val endLine = findObjCEnd(lines, index)
                    symbols.add(ParsedSymbol(objcIface.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                    continue
                }

                val objcImpl = OBJC_IMPLEMENTATION_REGEX.find(trimmed)
                if (objcImpl != null) {
                    val endLine = findObjCEnd(lines, index)
                    symbols.add(ParsedSymbol(objcImpl.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                    continue
                }

                val nsMatch = NAMESPACE_REGEX.find(trimmed)
                if (nsMatch != null) {
                    val endLine = ParserUtils.findClosingBrace(lines, index)
                    symbols.add(ParsedSymbol(nsMatch.groupValues[1], "namespace", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                    continue
                }

                val classMatch = CLASS_DECL_REGEX.find(trimmed)
                if (classMatch != null) {
                    val endLine = ParserUtils.findClosingBrace(lines, index)
                    symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                    continue
                }

                // STRUCT_REGEX is tried before TYPEDEF_REGEX, so `typedef struct Node {` is
                // recorded as struct "Node" and never as a typedef.
                val structMatch = STRUCT_REGEX.find(trimmed)
                if (structMatch != null) {
                    val endLine = ParserUtils.findClosingBrace(lines, index)
                    symbols.add(ParsedSymbol(structMatch.groupValues[1], "struct", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                    continue
                }

                // A semicolon is required, and the word just before it is taken: `typedef unsigned
                // long size_t;` gives "size_t".
                val typedefMatch = TYPEDEF_REGEX.find(trimmed)
                if (typedefMatch != null) {
                    symbols.add(ParsedSymbol(typedefMatch.groupValues[1], "typedef", lineNum, signature = trimmed))
                    continue
                }

                val enumMatch = ENUM_REGEX.find(trimmed)
                if (enumMatch != null) {
                    val endLine = ParserUtils.findClosingBrace(lines, index)
                    symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                    continue
                }

                // A trailing ";" blocks the match, so `int add(int a);` is skipped while `static
                // int add(int a) {` gives "add".
                val funcMatch = FUNCTION_REGEX.find(trimmed)
                if (funcMatch != null) {
                    val name = funcMatch.groupValues[1]
                    val keywords = listOf("if", "else", "for", "while", "switch", "return", "case", "do", "sizeof", "typeof")
                    // A line such as `else if (x) {` matches with "if" as the name, and this list
                    // drops it.
                    if (!keywords.contains(name)) {
                        // With no brace on this line or the next, the function's end line equals its
                        // start line.
                        val endLine = if (ParserUtils.opensBlock(lines, index)) ParserUtils.findClosingBrace(lines, index) else lineNum
                        symbols.add(ParsedSymbol(name, "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                    }
                }
            }
        }

        // Chunks depend on the finished symbol list, and the edges and metrics depend on those
        // chunks, so these calls must run after the loop.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val relations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val edges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, relations, edges, metrics)
    }

    private fun findObjCEnd(lines: List<String>, fromLine: Int): Int {
        for (i in fromLine + 1 until lines.size) {
            if (lines[i].trim() == "@end") return i + 1
        }
        return lines.size
    }

    companion object {
        /**
         * The path is whatever lies between the opening `<` or `"` and the next `>` or `"`.
         */
        private val INCLUDE_REGEX = Regex("^#(?:include|import)\\s+[<\"]([^>\"]+)[>\"]")
        private val MACRO_REGEX = Regex("^#define\\s+(\\w+)")
        private val OBJC_INTERFACE_REGEX = Regex("^@interface\\s+(\\w+)")
        private val OBJC_IMPLEMENTATION_REGEX = Regex("^@implementation\\s+(\\w+)")
        private val NAMESPACE_REGEX = Regex("^namespace\\s+(\\w+)")
        private val CLASS_DECL_REGEX = Regex("^(?:template\\s*<[^>]*>\\s*)?class\\s+(\\w+)")
        private val STRUCT_REGEX = Regex("^(?:typedef\\s+)?struct\\s+(\\w+)")
        private val TYPEDEF_REGEX = Regex("^typedef\\s+.+\\s+(\\w+)\\s*;")
        private val ENUM_REGEX = Regex("^(?:typedef\\s+)?enum\\s+(?:(?:class|struct)\\s+)?(\\w+)")
        /**
         * Optional leading specifiers, then a lazy return-type run, whitespace, an optional `*`,
         * the captured name and "(" with no ";" anywhere after it on the line.
         */
        private val FUNCTION_REGEX = Regex("^(?:(?:static|inline|extern|virtual|explicit|constexpr)\\s+)*[\\w*&:<>,\\s]+?\\s+\\*?(\\w+)\\s*\\([^;]*\$")
    }
}
