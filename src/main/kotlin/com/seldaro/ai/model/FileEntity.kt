/*
 * Contract for a stored file record with location, optional content and indexing metadata.
 */
package com.seldaro.ai.model

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
interface FileEntity : Identifiable {
    /**
     * Links the file to its owning directory record by id.
     */
    val directoryId: Long
    val relativePath: String // "MainActivity.kt"
    val fullPath: String // "C:\path\to\MainActivity.kt" or uri
    val content: String?
    val language: String?
    val sizeBytes: Int?
    val modifiedDate: Instant?
    val lastIndexed: Instant?
    val contentHash: String?
}
