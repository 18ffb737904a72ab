/*
 * Has the same fields as ListEmbeddingsAll as a separate type; generated equality compares vector
 * by array reference, not by contents.
 */
package com.seldaro.ai.db

data class ListEmbeddingsAllPaged(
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
