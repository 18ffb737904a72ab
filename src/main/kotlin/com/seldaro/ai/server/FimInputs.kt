package com.seldaro.ai.server

/**
 * Columns count UTF-16 chars, so a surrogate pair counts as two.
 */
data class FimInputs(
    val fileContent: String,
    val cursorLine: Int,       // 0-based
    val cursorCol: Int,        // 0-based character offset within line
)
