/*
 * Scans Rust source line by line, recording `use` statements as imports and recognised item
 * declarations as symbols. Each trimmed line is tried against the patterns in a fixed order, and
 * the first hit ends work on that line, so the order settles lines that more than one pattern
 * could match. Items that may have a body get an end line from ParserUtils.findClosingBrace,
 * called with the 0-based index of the declaration line. The symbols then feed brace-based
 * chunking and the CodeAnalyzer passes, whose results are bundled into one LanguageParseResult.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Rust parser.
 * Handles: use, mod, fn (with async/pub/unsafe/const/extern modifiers), struct,
 * enum, trait, impl blocks, type aliases, consts, statics.
 */
class RustParser : LanguageParser {
    override val language: String = "rust"

    companion object {
        // pub?  use xxx;
        private val USE_REGEX = Regex("""^(?:pub\s+)?use\s+(.+);""")

        // pub?  mod name { ... }
        private val MOD_REGEX = Regex("""^(?:pub\s+)?mod\s+(\w+)""")

        // impl<T>  Trait for Type  or  impl Type
        private val IMPL_REGEX = Regex("""^(?:unsafe\s+)?impl(?:<[^>]*>)?\s+(?:((?:\w+::)*\w+)\s+for\s+)?(\w+)""")

        // trait Name
        private val TRAIT_REGEX = Regex("""^(?:pub(?:\([^)]*\))?\s+)?(?:unsafe\s+)?trait\s+(\w+)""")

        // struct Name
        private val STRUCT_REGEX = Regex("""^(?:pub(?:\([^)]*\))?\s+)?struct\s+(\w+)""")

        // enum Name
        private val ENUM_REGEX = Regex("""^(?:pub(?:\([^)]*\))?\s+)?enum\s+(\w+)""")

        // fn name (with async/unsafe/const/extern)
        private val FUNCTION_REGEX = Regex("""^(?:pub(?:\([^)]*\))?\s+)?(?:(?:async|unsafe|const|extern\s+"[^"]*")\s+)*fn\s+(\w+)""")

        // type Alias = ...
        private val TYPE_ALIAS_REGEX = Regex("""^(?:pub(?:\([^)]*\))?\s+)?type\s+(\w+)""")

        // const CONST_NAME
        private val CONST_REGEX = Regex("""^(?:pub(?:\([^)]*\))?\s+)?const\s+(\w+)""")

        // static STATIC_NAME
        private val STATIC_REGEX = Regex("""^(?:pub(?:\([^)]*\))?\s+)?static\s+(?:mut\s+)?(\w+)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false

        for ((index, line) in lines.withIndex()) {
            val lineNum = index + 1
            val trimmed = line.trim()

            // Track block comments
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
            // Attribute lines are dropped so that the item below them is matched on its own line.
            if (trimmed.startsWith("#[") || trimmed.startsWith("#![")) continue  // attributes

            // Imports
            val useMatch = USE_REGEX.find(trimmed)
            if (useMatch != null) {
                val importStmt = useMatch.groupValues[1]
                imports.add(ParsedImport(importStmt, "symbol", lineNum))
                continue
            }

            // mod declarations
            val modMatch = MOD_REGEX.find(trimmed)
            if (modMatch != null) {
                // `mod tests {` ends at its closing brace, while `mod util;` only declares the
                // module and ends on its own line.
                val endLine = if (trimmed.contains("{")) {
                    ParserUtils.findClosingBrace(lines, index)
                } else lineNum
                symbols.add(ParsedSymbol(modMatch.groupValues[1], "module", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // impl blocks
            val implMatch = IMPL_REGEX.find(trimmed)
            if (implMatch != null) {
                val traitName = implMatch.groupValues[1]
                val typeName = implMatch.groupValues[2]
                // `impl<T> fmt::Display for Wrapper<T> {` becomes "fmt::Display for Wrapper";
                // `impl Foo {` leaves group 1 empty and becomes "Foo".
                val name = if (traitName.isNotEmpty()) "$traitName for $typeName" else typeName
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(name, "impl", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // trait
            val traitMatch = TRAIT_REGEX.find(trimmed)
            if (traitMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(traitMatch.groupValues[1], "trait", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // struct
            val structMatch = STRUCT_REGEX.find(trimmed)
            if (structMatch != null) {
                // Tuple and unit structs such as `struct Id(u32);` have no brace and end on their
                // declaration line.
                val endLine = if (trimmed.contains("{")) {
                    ParserUtils.findClosingBrace(lines, index)
                } else lineNum
                symbols.add(ParsedSymbol(structMatch.groupValues[1], "struct", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // enum
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // function
            val fnMatch = FUNCTION_REGEX.find(trimmed)
            // Functions must be tried before CONST_REGEX, otherwise `pub const fn new()` would be
            // recorded as a constant named fn.
            if (fnMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(fnMatch.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // type alias
            val typeMatch = TYPE_ALIAS_REGEX.find(trimmed)
            if (typeMatch != null) {
                // Aliases, consts and statics are single-line symbols with no end line and the
                // whole trimmed line as signature.
                symbols.add(ParsedSymbol(typeMatch.groupValues[1], "typealias", lineNum, null, trimmed))
                continue
            }

            // const
            val constMatch = CONST_REGEX.find(trimmed)
            if (constMatch != null) {
                symbols.add(ParsedSymbol(constMatch.groupValues[1], "constant", lineNum, null, trimmed))
                continue
            }

            // static
            val staticMatch = STATIC_REGEX.find(trimmed)
            if (staticMatch != null) {
                symbols.add(ParsedSymbol(staticMatch.groupValues[1], "static", lineNum, null, trimmed))
            }
        }

        // Chunks come from brace structure and must exist before call edges and metrics, which
        // both consume them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        // Arguments are positional, so their order has to follow LanguageParseResult's parameter
        // order.
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
