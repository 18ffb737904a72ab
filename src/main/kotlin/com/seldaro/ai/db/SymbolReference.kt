/*
 * Points to one reference: file path, relative path, line number and nullable context.
 */
package com.seldaro.ai.db

data class SymbolReference(
    val filePath: String,
    val relativePath: String,
    val lineNumber: Long,
    val context: String?
)
