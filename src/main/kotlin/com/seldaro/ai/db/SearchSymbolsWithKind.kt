/*
 * Immutable symbol record; fields match SearchSymbolsBasic, so line number and signature may be
 * null.
 */
package com.seldaro.ai.db

data class SearchSymbolsWithKind(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String,
)
