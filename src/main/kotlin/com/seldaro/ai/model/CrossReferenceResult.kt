package com.seldaro.ai.model

/** A line that references a queried symbol. */
data class CrossReferenceResult(
    val symbolName: String,
    val symbolKind: String?,
    val filePath: String,
    val relativePath: String,
    val lineNumber: Int,
    val context: String?
)
