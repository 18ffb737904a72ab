/*
 * Same fields as ListFilesWithChunks: one file's id, both paths, nullable language and size, and
 * chunk count.
 */
package com.seldaro.ai.db

data class ListFilesWithChunksForDirectory(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val chunkCount: Long
)
