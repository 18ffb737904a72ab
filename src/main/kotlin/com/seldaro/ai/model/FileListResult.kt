package com.seldaro.ai.model

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Only the two paths are required; the counts default to 0 and other metadata to null.
 */
@OptIn(ExperimentalTime::class)
data class FileListResult(
    override val fullPath: String,
    override val relativePath: String,
    override val language: String? = null,
    override val sizeBytes: Int? = null,
    override val modifiedDate: Instant? = null,
    override val symbolCount: Int = 0,
    override val importCount: Int = 0,
    val chunkCount: Int = 0
) : FileListResultEntity
