package com.seldaro.ai.model

import kotlin.time.Instant

/**
 * Indexed Directory — tracks which directories are indexed.
 */
data class IndexedDirectory(
    override val id: Long = 0,
    override val path: String,
    override val name: String,
    override val lastIndexed: Instant? = null,
    override val fileCount: Int = 0,
    override val bookmark: ByteArray? = null,
) : DirectoryEntity {

    /**
     * Equality ignores only the bookmark bytes. The index stats count too: a state flow keeps the
     * old list when the new one is equal, so a re-read after indexing must differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IndexedDirectory) return false
        return id == other.id && path == other.path && name == other.name &&
            lastIndexed == other.lastIndexed && fileCount == other.fileCount
    }

    /**
     * Path alone is enough because equal objects always share a path.
     */
    override fun hashCode(): Int = path.hashCode()
}
