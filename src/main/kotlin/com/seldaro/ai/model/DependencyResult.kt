package com.seldaro.ai.model

/** A file in a dependency query result. */
data class DependencyResult(
    val filePath: String,
    val relativePath: String
)
