/*
 * Parses Kotlin source with the generated lexer and parser, then walks the tree with
 * KotlinDeclExtractor to collect symbols and imports. Chunks, type relations, call edges and
 * metrics are all derived from those symbols. Any exception thrown here reaches the adapter's
 * parse, which then hands the content to KotlinParser.
 */
package com.seldaro.ai.parser.antlr

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParserUtils
import com.seldaro.ai.parser.antlr.generated.KotlinDeclLexer
import com.seldaro.ai.parser.antlr.generated.KotlinDeclParser
import com.seldaro.ai.parser.parsers.KotlinParser
import org.antlr.v4.kotlinruntime.CharStreams
import org.antlr.v4.kotlinruntime.CommonTokenStream
import org.antlr.v4.kotlinruntime.tree.ParseTreeWalker

/**
 * ANTLR4 Kotlin parser adapter.
 * Uses the generated [KotlinDeclLexer]/[KotlinDeclParser] with the ANTLR4 kotlin-runtime.
 */
class AntlrKotlinParser : AntlrParserAdapter {
    override val language = "kotlin"
    override val fallbackParser: LanguageParser = KotlinParser()

    override fun parseWithAntlr(content: String): LanguageParseResult {
        val lexer = KotlinDeclLexer(CharStreams.fromString(content))
        val tokens = CommonTokenStream(lexer)
        val parser = KotlinDeclParser(tokens)
        // Removing the default listeners stops syntax errors from being printed. The parser still
        // recovers and returns a tree, which may be partial.
        parser.removeErrorListeners()

        val tree = parser.kotlinFile()
        val extractor = KotlinDeclExtractor(content)
        ParseTreeWalker.DEFAULT.walk(extractor, tree)

        val symbols = extractor.symbols
        val imports = extractor.imports
        // The split is on "\n" only, which matches how the extractor numbers lines, so symbol line
        // numbers index into this list.
        val lines = content.split("\n")
        // Chunks must be built before call edges and metrics, because both of those steps read
        // them.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
