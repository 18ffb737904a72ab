package com.seldaro.ai.parser.antlr

import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import java.util.concurrent.CancellationException

/**
 * Interface for language parsers that use ANTLR4 grammar-based parsing with an optional fallback.
 *
 * Implementing classes provide:
 * - [parseWithAntlr]: grammar-driven extraction (primary path)
 * - [fallbackParser]: parser used when ANTLR4 parsing fails
 *
 * The [parse] method satisfies the [LanguageParser] contract by:
 * 1. Attempting ANTLR4 grammar-based parsing
 * 2. On any throwable (except CancellationException), delegating to [fallbackParser]
 * 3. If there is no fallback parser, returning an empty [LanguageParseResult]
 */
interface AntlrParserAdapter : LanguageParser {
    /**
     * Whether the ANTLR4 generated parser is available at runtime.
     */
    val isAvailable: Boolean get() = true

    /**
     * Parse using the ANTLR4 grammar-based extraction.
     *
     * @param content The source code to parse.
     * @return A [LanguageParseResult] with symbols, imports, and chunks extracted via ANTLR4.
     */
    fun parseWithAntlr(content: String): LanguageParseResult

    /**
     * The fallback parser used when ANTLR4 parsing fails.
     * Defaults to null, in which case a failed ANTLR4 parse yields an empty result.
     */
    val fallbackParser: LanguageParser? get() = null

    /**
     * Parse source code, trying ANTLR4 first and falling back to [fallbackParser].
     */
    override fun parse(content: String): LanguageParseResult {
        // Attempt ANTLR4 grammar-based parsing first
        try {
            // Any other Throwable, including Errors such as a missing generated class or a stack
            // overflow on deeply nested input, sends the parse to the fallback instead of failing
            // the caller.
            return parseWithAntlr(content)
        } catch (e: CancellationException) {
            // Cancellation must reach the caller; otherwise a cancelled coroutine would be caught
            // below and quietly re-parsed by the fallback.
            throw e // Propagate cancellation immediately
        } catch (e: Throwable) {
            // ANTLR4 parser not available or failed - fall through to the fallback
        }

        // Use the fallback parser, or return an empty result when there is none
        return fallbackParser?.parse(content) ?: LanguageParseResult(emptyList(), emptyList(), emptyList())
    }
}
