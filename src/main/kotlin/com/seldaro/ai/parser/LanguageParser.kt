/*
 * Turns one file's text into a LanguageParseResult, tagged with a language string.
 */
package com.seldaro.ai.parser

interface LanguageParser {
    val language: String
    fun parse(content: String): LanguageParseResult
}
