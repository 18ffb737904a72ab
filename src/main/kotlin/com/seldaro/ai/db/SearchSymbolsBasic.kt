/*
 * Immutable record of a symbol's id, name, kind and paths; line number and signature may be null.
 */
package com.seldaro.ai.db

data class SearchSymbolsBasic(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String
)
