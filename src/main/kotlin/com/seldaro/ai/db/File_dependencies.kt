/*
 * Links a source file id to a target file id under a separate id of its own.
 */
package com.seldaro.ai.db

data class File_dependencies(
    val id: Long,
    val sourceFileId: Long,
    val targetFileId: Long
)
