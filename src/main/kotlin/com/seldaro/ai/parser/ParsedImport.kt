/*
 * Records one import by its name and kind, with the line it appears on.
 */
package com.seldaro.ai.parser

data class ParsedImport(
    val name: String,
    val kind: String,
    val lineNumber: Int,
)
