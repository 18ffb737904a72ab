package com.seldaro.ai.engine

/**
 * Syntactic rules for a language. Brackets/strings/comments are language-generic;
 * [bracesDelimitBlocks] and [statementTerminator] carry the syntactic differences between
 * C-like languages (which close blocks with `}` and use `;`) and indentation-scoped ones
 * like Python (which don't).
 */
internal data class LanguageRules(
    val openBrackets: String = "({[",
    val closeBrackets: String = ")}]",
    val bracesDelimitBlocks: Boolean = true,
    val stringDelimiters: List<Char> = listOf('"', '\'', '`'),
    val tripleDelimiters: List<String> = listOf("\"\"\"", "'''", "```"),
    val commentMarker: String = "//",
    val blockCommentOpen: String = "/*",
    val blockCommentClose: String = "*/",
    val statementTerminator: String? = null,
    val blockOpeners: List<String> = emptyList(),
)
