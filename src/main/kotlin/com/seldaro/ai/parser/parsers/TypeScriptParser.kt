/*
 * Scans TypeScript source one line at a time to collect import paths and declared names as
 * symbols: interfaces, type aliases, enums, classes, namespaces, functions and arrow functions. It
 * then hands the symbols to ParserUtils and CodeAnalyzer to build chunks, type relations, call
 * edges and metrics. Lines are trimmed before matching, so indented declarations match too. Each
 * line is tried against the patterns in a fixed order, and the first match ends work on that line,
 * so a line yields at most one import or symbol. Only the block-comment flag carries state from
 * one line to the next.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class TypeScriptParser : LanguageParser {

    /**
     * This value is also passed to CodeAnalyzer.extractTypeRelations near the end of parse.
     */
    override val language: String = "typescript"

    companion object {
        /**
         * The `from` keyword and the quoted path must sit on the same line as `import`. For
         * example, `import type { A } from './a'` captures ./a.
         */
        private val IMPORT_FROM_REGEX = Regex("""^import\s+.*?from\s+['"]([^'"]+)['"]""")
        /**
         * Covers imports with no bindings, such as `import './setup'`, where a quote comes
         * straight after the whitespace following import.
         */
        private val SIDE_EFFECT_IMPORT_REGEX = Regex("""^import\s+['"]([^'"]+)['"]""")
        private val INTERFACE_REGEX = Regex("""^(?:export\s+)?interface\s+(\w+)""")
        private val TYPE_ALIAS_REGEX = Regex("""^(?:export\s+)?type\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^(?:export\s+)?(?:const\s+)?enum\s+(\w+)""")
        private val CLASS_REGEX = Regex("""^(?:export\s+)?(?:default\s+)?(?:abstract\s+)?class\s+(\w+)""")
        private val NAMESPACE_REGEX = Regex("""^(?:export\s+)?(?:namespace|module)\s+(\w+)""")
        private val FUNCTION_REGEX = Regex("""^(?:export\s+)?(?:default\s+)?(?:async\s+)?function\s+(\w+)""")
        /**
         * The optional `: Type` part stops at the first `=`, and `(` or a single parameter with
         * `=>` must follow the `=`. So `const f = (x) => x` and `const f = x => x` match, but
         * `const n = (1 + 2)` matches too, and the check further down filters that case out.
         */
        private val ARROW_FUNCTION_REGEX = Regex("""^(?:export\s+)?(?:const|let|var)\s+(\w+)\s*(?::\s*[^=]+)?\s*=\s*(?:async\s+)?(?:\(|[\w$]+\s*=>)""")
    }

    override fun parse(content: String): LanguageParseResult {
        // Splitting on \n alone leaves any trailing \r in place, and the trim() below removes it
        // before matching.
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        for ((i, line) in lines.withIndex()) {
            // Symbols and imports store this 1-based number, while findClosingBrace is given the
            // 0-based index i.
            val lineNum = i + 1
            val trimmed = line.trim()

            // Handle block comments
            if (trimmed.startsWith("/*")) {
                inBlockComment = true
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }

            // Skip single-line comments
            if (trimmed.startsWith("//")) continue
            if (trimmed.isEmpty()) continue
            // Decorator lines such as @Component(...) are skipped, so the class on the next line
            // is matched by its own pattern.
            if (trimmed.startsWith("@")) continue

            // Imports
            val importFromMatch = IMPORT_FROM_REGEX.find(trimmed)
            // Imports are checked before every declaration pattern, so an import line never
            // becomes a symbol. The kind recorded is always module.
            if (importFromMatch != null) {
                imports.add(ParsedImport(importFromMatch.groupValues[1], "module", lineNum))
                continue
            }

            val sideEffectMatch = SIDE_EFFECT_IMPORT_REGEX.find(trimmed)
            if (sideEffectMatch != null) {
                imports.add(ParsedImport(sideEffectMatch.groupValues[1], "module", lineNum))
                continue
            }

            // Interfaces
            val interfaceMatch = INTERFACE_REGEX.find(trimmed)
            if (interfaceMatch != null) {
                val name = interfaceMatch.groupValues[1]
                // The end line comes from ParserUtils.findClosingBrace, which is started at this
                // line's index. The same call is used for every brace-bodied kind below.
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "interface", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Type aliases
            val typeMatch = TYPE_ALIAS_REGEX.find(trimmed)
            if (typeMatch != null) {
                // Type aliases are stored with a null end line, unlike the brace-bodied kinds,
                // even when the type spans several lines.
                symbols.add(ParsedSymbol(typeMatch.groupValues[1], "typealias", lineNum, null, ParserUtils.extractSignature(trimmed)))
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

            // Classes
            val classMatch = CLASS_REGEX.find(trimmed)
            // Since class is tried after interface, type and enum, `export default abstract class
            // Foo` gives Foo. An anonymous `export default class {` has no name to capture,
            // matches nothing later, and so records nothing.
            if (classMatch != null) {
                val name = classMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Namespaces
            val nsMatch = NAMESPACE_REGEX.find(trimmed)
            if (nsMatch != null) {
                val name = nsMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "namespace", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Functions
            val fnMatch = FUNCTION_REGEX.find(trimmed)
            // Only named declarations match here. The async and default prefixes are optional, so
            // `export default async function load()` gives load.
            if (fnMatch != null) {
                val name = fnMatch.groupValues[1]
                val endLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Arrow functions
            val arrowMatch = ARROW_FUNCTION_REGEX.find(trimmed)
            // For `const add = (a, b) => a + b`, the line has => but no {, so endLine equals
            // lineNum. For `const h = async () => {`, the end comes from findClosingBrace.
            if (arrowMatch != null) {
                val name = arrowMatch.groupValues[1]
                // Only track if it looks like a function definition
                if (trimmed.contains("=>") || trimmed.contains("{")) {
                    val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                    symbols.add(ParsedSymbol(name, "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                }
                // The continue also runs when the check above rejects the match, as with `const n
                // = (1 + 2)`, so that line records nothing.
                continue
            }
        }

        // Build semantic chunks
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)

        // Extract relationships
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        // Call edges and metrics both take the chunks, so buildBraceChunks must run before these
        // calls.
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)

        // Compute metrics
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(
            symbols = symbols,
            imports = imports,
            chunks = chunks,
            typeRelations = typeRelations,
            callEdges = callEdges,
            metrics = metrics
        )
    }
}
