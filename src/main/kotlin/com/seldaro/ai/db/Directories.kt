/*
 * Directory row with path, name, file count, and optional last-indexed value and bookmark bytes.
 */
package com.seldaro.ai.db

data class Directories (
    val id: Long,
    val path: String,
    val name: String,
    val lastIndexed: Long?,
    val fileCount: Long,
    val bookmark: ByteArray?
)
