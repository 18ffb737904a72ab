/*
 * Declares the properties a directory record exposes; lastIndexed and bookmark may be null.
 */
package com.seldaro.ai.model

import kotlin.time.Instant

interface DirectoryEntity : Identifiable {
    val path: String
    val name: String
    val lastIndexed: Instant?
    val fileCount: Int
    val bookmark: ByteArray?
}
