/*
 * Immutable symbol record with SearchSymbolsBasic's fields; its null line number or signature
 * means absent.
 */
package com.seldaro.ai.db

data class SearchSymbolsWithKindAndDirectory(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String,
)
