/*
 * Has the same row shape as the other two list types; only name and language may be null.
 */
package com.seldaro.ai.db

data class ListEmbeddingsForDirectory(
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
