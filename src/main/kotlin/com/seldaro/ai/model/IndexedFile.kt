package com.seldaro.ai.model

import kotlin.time.Instant

/**
 * Indexed File — represents a file that has been indexed.
 */
data class IndexedFile(
    override val id: Long = 0,
    override val directoryId: Long,
    override val relativePath: String,
    override val fullPath: String,
    override val content: String? = null,
    override val language: String? = null,
    override val sizeBytes: Int? = null,
    override val modifiedDate: Instant? = null,
    override val lastIndexed: Instant? = null,
    override val contentHash: String? = null,
) : FileEntity
