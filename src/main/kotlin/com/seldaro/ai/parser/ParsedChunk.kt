/*
 * Holds a span of content between a start and end line, with an optional name and an optional
 * symbol index.
 */
package com.seldaro.ai.parser

data class ParsedChunk(
    val name: String?,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val content: String,
    val symbolIndex: Int?,
)
