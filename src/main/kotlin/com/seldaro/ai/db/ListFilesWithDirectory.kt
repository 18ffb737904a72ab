/*
 * Immutable record of one listed file; language and size may be null.
 */
package com.seldaro.ai.db

data class ListFilesWithDirectory(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val symbolCount: Long
)
