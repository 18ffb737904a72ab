/*
 * Holds one chunk's embedding, meaning the model, dims and raw vector bytes, with its line span,
 * optional name, snippet and its file's paths and language.
 */
package com.seldaro.ai.db

data class ListEmbeddingsForDirectoryPaged(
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
