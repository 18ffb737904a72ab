/*
 * Immutable symbol record with the same seven fields, types and nullability as SearchSymbolsBasic.
 */
package com.seldaro.ai.db

data class SearchSymbolsWithDirectory(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String,
)
