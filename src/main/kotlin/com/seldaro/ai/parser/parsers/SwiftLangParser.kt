/*
 * Scans Swift source line by line with regexes to collect imports and declarations (extensions,
 * classes, structs, enums, protocols, actors, functions, properties), then passes the symbols to
 * ParserUtils and CodeAnalyzer for chunks, type relations, call edges and metrics. Block-comment
 * state carries across lines in one flag, and each line yields at most one import or symbol
 * because every match ends processing of that line. Type declarations take their kind from the
 * captured keyword via detectSwiftTypeKind.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Swift parser using Swift-specific patterns (func, let, var, struct, enum, protocol).
 */
class SwiftLangParser : LanguageParser {
    override val language = "swift"

    companion object {
        /**
         * An optional kind keyword is skipped, so "import struct Foundation.Date" records
         * "Foundation.Date".
         */
        private val IMPORT_REGEX = Regex("""^import\s+(?:(?:struct|class|enum|protocol|func|var|let|typealias)\s+)?(\S+)""")
        private val EXTENSION_REGEX = Regex("""^(?:public\s+|private\s+|internal\s+|fileprivate\s+|open\s+)?extension\s+(\w+)""")
        /**
         * The lookahead rejects "class func", "class var" and similar, letting those lines fall
         * through to the function and property patterns.
         */
        private val TYPE_DECL_REGEX = Regex("""^(?:(?:public|private|internal|fileprivate|open|final)\s+)*(class|struct|enum|protocol|actor)\s+(?!(?:func|var|let|subscript)\b)(\w+)""")
        /**
         * Unlike the others this pattern is not anchored, so "final func draw()" still yields
         * "draw" although final is not in the modifier list.
         */
        private val FUNCTION_REGEX = Regex("""(?:(?:static|class|mutating|override|public|private|internal|fileprivate|open|@\w+(?:\([^)]*\))?)\s+)*func\s+(\w+)""")
        private val PROPERTY_REGEX = Regex("""^(?:(?:static|class|override|public|private|internal|fileprivate|open|lazy|weak|unowned)\s+)*(?:let|var)\s+(\w+)""")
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

            val importMatch = IMPORT_REGEX.find(trimmed)
            if (importMatch != null) {
                imports.add(ParsedImport(name = importMatch.groupValues[1], kind = "module", lineNumber = lineNum))
                continue
            }

            // extension
            val extensionMatch = EXTENSION_REGEX.find(trimmed)
            // Extensions are tested before type declarations; the capture is \w+, so "extension
            // Foo.Bar" records "Foo".
            if (extensionMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(name = extensionMatch.groupValues[1], kind = "extension", lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // class/struct/enum/protocol/actor
            val typeDeclMatch = TYPE_DECL_REGEX.find(trimmed)
            if (typeDeclMatch != null) {
                // The kind comes from the keyword captured by the regex.
                val kind = detectSwiftTypeKind(typeDeclMatch.groupValues[1])
                val endLine = ParserUtils.findClosingBrace(lines, index)
                symbols.add(ParsedSymbol(name = typeDeclMatch.groupValues[2], kind = kind, lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // func
            val functionMatch = FUNCTION_REGEX.find(trimmed)
            if (functionMatch != null) {
                // Functions without a body, such as a protocol requirement "func run()", end on
                // their own line when opensBlock reports no block.
                val endLine = if (ParserUtils.opensBlock(lines, index)) ParserUtils.findClosingBrace(lines, index) else lineNum
                symbols.add(ParsedSymbol(name = functionMatch.groupValues[1], kind = "function", lineNumber = lineNum, endLine = endLine, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // let/var properties
            val propertyMatch = PROPERTY_REGEX.find(trimmed)
            // Local lets and vars inside function bodies are recorded too, since every line is
            // scanned.
            if (propertyMatch != null) {
                symbols.add(ParsedSymbol(name = propertyMatch.groupValues[1], kind = "property", lineNumber = lineNum, signature = ParserUtils.extractSignature(trimmed)))
            }
        }

        // Chunks are built first because call-edge extraction and metrics both take them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * The argument is always one of the five words captured by TYPE_DECL_REGEX, so each contains
     * check amounts to an equality test.
     */
    private fun detectSwiftTypeKind(keyword: String): String {
        return when {
            // The checks run in this order on the captured keyword. "class" is used only when
            // none of the others appear.
            keyword.contains("protocol") -> "protocol"
            keyword.contains("struct") -> "struct"
            keyword.contains("enum") -> "enum"
            keyword.contains("actor") -> "actor"
            else -> "class"
        }
    }
}
