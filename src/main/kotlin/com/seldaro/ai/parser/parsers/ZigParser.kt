/*
 * Scans Zig source one line at a time. It records @import targets as imports, and functions,
 * structs, unions, enums, error sets, plain constants and tests as symbols, then passes them to
 * ParserUtils and CodeAnalyzer for chunks, type relations, call edges and metrics. Each trimmed
 * line is tried against the patterns in a fixed order and stops at the first match, so it gives at
 * most one entry. No state is carried from one line to the next.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class ZigParser : LanguageParser {

    override val language: String = "zig"

    companion object {
        private val IMPORT_REGEX = Regex("""@import\s*\(\s*"([^"]+)"\s*\)""")
        private val CONST_IMPORT_REGEX = Regex("""(?:const|var)\s+(\w+)\s*=\s*@import""")
        /**
         * Anchored at line start, so only the forms fn, pub fn, inline fn and pub inline fn match.
         */
        private val FUNCTION_REGEX = Regex("""^(?:pub\s+)?(?:inline\s+)?fn\s+(\w+)""")
        /**
         * The struct, union, enum and error patterns are unanchored. Struct and union allow extern
         * or packed, so `pub const Reg = packed struct(u32) {` gives Reg.
         */
        private val STRUCT_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*(?:extern\s+|packed\s+)?struct""")
        private val UNION_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*(?:extern\s+|packed\s+)?union""")
        private val ENUM_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*enum""")
        /**
         * This matches error-set declarations like `const E = error{ A, B };` and also any const
         * whose value begins with error.
         */
        private val ERROR_SET_REGEX = Regex("""(?:pub\s+)?const\s+(\w+)\s*=\s*error""")
        private val CONST_REGEX = Regex("""^(?:pub\s+)?const\s+(\w+)""")
        private val TEST_REGEX = Regex("""^test\s+"([^"]+)"""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        for ((i, line) in lines.withIndex()) {
            val lineNum = i + 1
            val trimmed = line.trim()

            // Only // lines are skipped, and that includes /// doc comments since they also start
            // with //.
            if (trimmed.startsWith("//")) continue
            if (trimmed.isEmpty()) continue

            // Imports
            val importMatch = IMPORT_REGEX.find(trimmed)
            // The import checks run before every declaration check, so a const that binds an
            // import is recorded only as an import, never as a constant.
            if (importMatch != null) {
                imports.add(ParsedImport(importMatch.groupValues[1], "module", lineNum))
                continue
            }

            val constImportMatch = CONST_IMPORT_REGEX.find(trimmed)
            if (constImportMatch != null) {
                imports.add(ParsedImport(constImportMatch.groupValues[1], "module", lineNum))
                continue
            }

            // Functions
            val fnMatch = FUNCTION_REGEX.find(trimmed)
            if (fnMatch != null) {
                val name = fnMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Structs
            val structMatch = STRUCT_REGEX.find(trimmed)
            // Order matters here: struct, union, enum and error are tried before CONST_REGEX,
            // which would otherwise record each of them as a plain constant.
            if (structMatch != null) {
                val name = structMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "struct", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Unions
            val unionMatch = UNION_REGEX.find(trimmed)
            if (unionMatch != null) {
                val name = unionMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "union", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Enums
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val name = enumMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Error sets
            val errorMatch = ERROR_SET_REGEX.find(trimmed)
            if (errorMatch != null) {
                val name = errorMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "error", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Constants (generic)
            val constMatch = CONST_REGEX.find(trimmed)
            if (constMatch != null) {
                // This is the fallback for a const that no earlier pattern took, such as `pub
                // const max_len = 64;`. It becomes a constant with a null end line. A pub var line
                // matches no pattern and is not recorded.
                symbols.add(ParsedSymbol(constMatch.groupValues[1], "constant", lineNum, null, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Tests
            val testMatch = TEST_REGEX.find(trimmed)
            if (testMatch != null) {
                val name = testMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                // The name is the quoted test description, and the signature is the whole trimmed
                // line rather than the result of ParserUtils.extractSignature.
                symbols.add(ParsedSymbol(name, "test", lineNum, endLine, trimmed))
                continue
            }
        }

        // Chunks are built first because the call edges and metrics both consume them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        // The positional arguments follow the same order as the named ones in TypeScriptParser:
        // symbols, imports, chunks, type relations, call edges, metrics.
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
