/*
 * Holds one file's id, both paths, nullable language and size, and its chunk count.
 */
package com.seldaro.ai.db

data class ListFilesWithChunks(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val chunkCount: Long
)
