/*
 * Holds one file's id, both paths, nullable language and size, and its symbol count.
 */
package com.seldaro.ai.db

data class ListFilesBasic(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val symbolCount: Long
)
