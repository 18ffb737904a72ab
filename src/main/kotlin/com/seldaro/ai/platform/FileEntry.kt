/*
 * Describes one file or directory entry; size and modification time default to zero when not
 * supplied.
 */
package com.seldaro.ai.platform

data class FileEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long = 0L,
    val lastModified: Long = 0L,
)

/** The entries [FileSystem.listDirectory] returns. */
typealias DirectoryEntry = FileEntry
