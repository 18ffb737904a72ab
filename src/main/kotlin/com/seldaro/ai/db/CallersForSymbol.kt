/*
 * Immutable caller location with full and relative path, line number and optional context.
 */
package com.seldaro.ai.db

data class CallersForSymbol(
    val fullPath: String,
    val relativePath: String,
    val lineNumber: Long,
    val context: String?,
)
