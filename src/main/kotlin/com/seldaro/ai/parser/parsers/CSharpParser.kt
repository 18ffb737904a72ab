/*
 * Scans C# source one trimmed line at a time, turning declarations into symbols and using
 * directives into imports. Anchored regexes are tried in a fixed order, and the first one that
 * matches claims the line. A flag tracks block comments across lines, and comment, blank and
 * attribute lines are skipped before any pattern is tried. End lines come from brace matching in
 * ParserUtils. Once every symbol is collected, they feed chunk building and then the
 * type-relation, call-edge and metrics passes in CodeAnalyzer.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class CSharpParser : LanguageParser {
    override val language = "csharp"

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
            // A line starting with "[" and holding no "=" is treated as an attribute such as
            // "[Serializable]" and dropped; a "[" line that contains "=" still goes through the
            // patterns.
            if (trimmed.startsWith("//") || trimmed.isEmpty() || (trimmed.startsWith("[") && !trimmed.contains("="))) continue

            // Using
            val usingMatch = USING_REGEX.find(trimmed)
            if (usingMatch != null) {
                // Only a dotted name followed directly by ";" matches. So "using static
                // System.Math;" yields "System.Math", while aliases like "using A = B;" and
                // statements like "using (var s = ...)" fail the pattern.
                imports.add(ParsedImport(usingMatch.groupValues[1], "module", lineNum))
                continue
            }

            // Namespace
            val namespaceMatch = NAMESPACE_REGEX.find(trimmed)
            if (namespaceMatch != null) {
                // Only a brace on the declaration line itself gives a range, so "namespace App;"
                // and a namespace whose "{" sits on the next line both get a null end line.
                val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, idx) else null
                symbols.add(ParsedSymbol(namespaceMatch.groupValues[1], "namespace", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Record
            val recordMatch = RECORD_REGEX.find(trimmed)
            if (recordMatch != null) {
                // A positional record with no body, such as "public record Point(int X, int Y);",
                // ends on its own line.
                val endLine = if (ParserUtils.opensBlock(lines, idx)) ParserUtils.findClosingBrace(lines, idx) else lineNum
                symbols.add(ParsedSymbol(recordMatch.groupValues[1], "record", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Interface
            val interfaceMatch = INTERFACE_REGEX.find(trimmed)
            if (interfaceMatch != null) {
                // Interfaces, enums, structs and classes always take a brace-matched end line,
                // without first checking that a block opens.
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(interfaceMatch.groupValues[1], "interface", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Enum
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Struct
            val structMatch = STRUCT_REGEX.find(trimmed)
            if (structMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(structMatch.groupValues[1], "struct", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Class
            val classMatch = CLASS_REGEX.find(trimmed)
            if (classMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Methods
            val methodMatch = METHOD_REGEX.find(trimmed)
            // At least one listed modifier and a separate return type word are required. Members
            // with no modifier, such as "void Run();" in an interface, and constructors like
            // "public Foo(int x)" are not matched. "public override string ToString()" gives
            // "ToString".
            if (methodMatch != null) {
                val name = methodMatch.groupValues[1]
                // A name on this list is dropped, but the continue below still consumes the line,
                // so it never reaches the property check.
                val skip = listOf("if", "else", "for", "foreach", "while", "switch", "catch", "return", "new", "throw", "using")
                if (name !in skip) {
                    // Without "{" on the line or opening the next line (abstract or "=>" members)
                    // the method ends on its own line.
                    val endLine = if (ParserUtils.opensBlock(lines, idx)) ParserUtils.findClosingBrace(lines, idx) else lineNum
                    symbols.add(ParsedSymbol(name, "method", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                }
                continue
            }

            // Properties
            PROPERTY_REGEX.find(trimmed)?.let { m ->
                val name = m.groupValues[1]
                // Only properties with "{" on the declaration line and a type without spaces
                // match, so "public Dictionary<string, int> Map {" is missed. The end line stays
                // null even when the accessors span several lines.
                val skip = listOf("if", "else", "for", "foreach", "while", "switch", "get", "set")
                if (name !in skip) {
                    symbols.add(ParsedSymbol(name, "property", lineNum, null, ParserUtils.extractSignature(trimmed)))
                }
            }
        }

        // Chunks are built only after the loop, when every symbol's range is known; the
        // CodeAnalyzer steps read both symbols and chunks, so they run after it.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    companion object {
        /**
         * Every pattern is anchored with "^" on the trimmed line, so a declaration counts only
         * when its modifiers or keyword begin the line.
         */
        private val USING_REGEX = Regex("""^using\s+(?:static\s+)?([\w.]+)\s*;""")
        private val NAMESPACE_REGEX =
            Regex("""^namespace\s+([\w.]+)""")
        private val RECORD_REGEX =
            Regex("""^(?:(?:public|private|protected|internal|sealed|abstract|partial|static)\s+)*record\s+(?:struct\s+|class\s+)?(\w+)""")
        private val INTERFACE_REGEX =
            Regex("""^(?:(?:public|private|protected|internal|partial)\s+)*interface\s+(\w+)""")
        private val ENUM_REGEX =
            Regex("""^(?:(?:public|private|protected|internal)\s+)*enum\s+(\w+)""")
        private val STRUCT_REGEX =
            Regex("""^(?:(?:public|private|protected|internal|readonly|ref|partial)\s+)*struct\s+(\w+)""")
        private val CLASS_REGEX =
            Regex("""^(?:(?:public|private|protected|internal|sealed|abstract|partial|static)\s+)*class\s+(\w+)""")
        private val METHOD_REGEX =
            Regex("""^(?:(?:public|private|protected|internal|static|virtual|override|abstract|async|sealed|new|extern|partial)\s+)+(?:[\w<>\[\]?,\s]+?)\s+(\w+)\s*\(""")
        private val PROPERTY_REGEX =
            Regex("""^(?:(?:public|private|protected|internal|static|virtual|override|abstract|sealed|new)\s+)+[\w<>\[\]?,]+\s+(\w+)\s*\{""")
    }
}
