/*
 * Locates one symbol by its file paths and line number; kind and signature may be null.
 */
package com.seldaro.ai.model

data class CallGraphEntry(
    val symbolName: String,
    val symbolKind: String?,
    val filePath: String,
    val relativePath: String,
    val lineNumber: Int,
    val signature: String?,
)
