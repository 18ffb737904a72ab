/*
 * Carries one result row: a chunk's vector bytes with their model and dims, its line span, snippet
 * and file paths.
 */
package com.seldaro.ai.db

data class ListEmbeddingsAll(
    val chunkId: Long,
    val model: String,
    val dims: Long,
    val vector: ByteArray,
    val startLine: Long,
    val endLine: Long,
    val name: String?,
    val snippet: String,
    val fullPath: String,
    val relativePath: String,
    val language: String?
)
