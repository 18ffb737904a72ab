package com.seldaro.ai.model

/** A symbol reported as unreferenced. */
data class DeadCodeResult(
    val symbolName: String,
    val kind: String,
    val filePath: String,
    val relativePath: String,
    val lineNumber: Int?,
    val signature: String?
)
