/*
 * Holds one text slice of a file with its line span and paths; name may be null.
 */
package com.seldaro.ai.model

data class ChunkResult(
    val content: String,
    val startLine: Int,
    val endLine: Int,
    val kind: String,
    val name: String?,
    val fullPath: String,
    val relativePath: String,
)
