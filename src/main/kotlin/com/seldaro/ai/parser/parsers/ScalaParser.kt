/*
 * Scans Scala source one trimmed line at a time, matching anchored regexes to collect imports and
 * declarations (objects, traits, classes, enums, defs, vals and vars, type aliases), then passes
 * the symbols to ParserUtils and CodeAnalyzer for chunks, type relations, call edges and metrics.
 * A single flag carries block-comment state between lines, and brace matching from the declaration
 * line gives end lines to declarations that open a body.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Scala parser using Scala-specific patterns (def, class, object, trait, enum, case class).
 */
class ScalaParser : LanguageParser {
    override val language = "scala"

    companion object {
        /**
         * Takes the rest of the line, so "import scala.util.{Try, Success}" is kept as one name
         * rather than split per member.
         */
        private val IMPORT_REGEX = Regex("""^import\s+(.+)$""")
        private val OBJECT_REGEX = Regex("""^(?:case\s+)?object\s+(\w+)""")
        private val TRAIT_REGEX = Regex("""^(?:sealed\s+)?trait\s+(\w+)""")
        /**
         * Any mix of abstract, sealed and case may come before class; other leading modifiers such
         * as final or private keep this anchored pattern from matching.
         */
        private val CLASS_REGEX = Regex("""^(?:abstract\s+|sealed\s+|case\s+)*class\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^enum\s+(\w+)""") // Scala 3
        /**
         * Allows override, then an access modifier, in that order: "override private def run" and
         * "private[pkg] def run" both yield "run".
         */
        private val DEF_REGEX = Regex("""^(?:override\s+)?(?:private|protected|private\[.+\])?\s*def\s+(\w+)""")
        private val VAL_VAR_REGEX = Regex("""^(?:lazy\s+)?(?:val|var)\s+(\w+)""")
        private val TYPE_ALIAS_REGEX = Regex("""^type\s+(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false

        for ((index, line) in lines.withIndex()) {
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
            if (trimmed.startsWith("package ")) continue

            // The patterns run in this fixed order and each hit ends with continue, so a line
            // yields at most one import or symbol.
            val importMatch = IMPORT_REGEX.find(trimmed)
            if (importMatch != null) {
                // trim(';') strips semicolons from both ends, so "import a.b._;" is stored as
                // "a.b._".
                imports.add(ParsedImport(name = importMatch.groupValues[1].trim(';'), kind = "module", lineNumber = lineNum))
                continue
            }

            // object (including case object)
            val objectMatch = OBJECT_REGEX.find(trimmed)
            if (objectMatch != null) {
                // Objects, traits and enums always take their end line from brace matching,
                // whether or not the line opens a body.
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(name = objectMatch.groupValues[1], kind = "object", lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // trait (including sealed trait)
            val traitMatch = TRAIT_REGEX.find(trimmed)
            if (traitMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(name = traitMatch.groupValues[1], kind = "trait", lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // class (including abstract/sealed/case classes)
            val classMatch = CLASS_REGEX.find(trimmed)
            if (classMatch != null) {
                // Without "{" on the declaration line, as in "case class Point(x: Int, y: Int)",
                // the class ends on its own line.
                val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(name = classMatch.groupValues[1], kind = "class", lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Scala 3 enum
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(name = enumMatch.groupValues[1], kind = "enum", lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // def (methods)
            val defMatch = DEF_REGEX.find(trimmed)
            if (defMatch != null) {
                val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(name = defMatch.groupValues[1], kind = "function", lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // val/var
            val valVarMatch = VAL_VAR_REGEX.find(trimmed)
            // Every line is scanned, bodies included, so vals local to a def are recorded too,
            // with no end line.
            if (valVarMatch != null) {
                symbols.add(ParsedSymbol(name = valVarMatch.groupValues[1], kind = "variable", lineNumber = lineNum, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // type alias
            val typeAliasMatch = TYPE_ALIAS_REGEX.find(trimmed)
            if (typeAliasMatch != null) {
                symbols.add(ParsedSymbol(name = typeAliasMatch.groupValues[1], kind = "typealias", lineNumber = lineNum, signature = trimmed))
            }
        }

        // Chunks are built first because call-edge extraction and metrics both take them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
