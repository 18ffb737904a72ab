/*
 * Carries one file's id, paths, optional language and size, and symbol count.
 */
package com.seldaro.ai.db

data class ListFilesWithLanguage(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val symbolCount: Long
)
