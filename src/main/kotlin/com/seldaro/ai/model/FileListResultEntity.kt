/*
 * Read-only shape of a file listing entry: paths, optional file metadata, and symbol and import
 * counts.
 */
package com.seldaro.ai.model

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
interface FileListResultEntity {
    val fullPath: String
    val relativePath: String
    val language: String?
    val sizeBytes: Int?
    val modifiedDate: Instant?
    val symbolCount: Int
    val importCount: Int
}
