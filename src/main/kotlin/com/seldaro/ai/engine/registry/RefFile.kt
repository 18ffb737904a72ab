/*
 * Serializable file identity from path, size and millisecond mtime; key and SHA-256 default to
 * null when absent.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.Serializable

@Serializable
data class RefFile(
    val path: String,
    val sizeBytes: Long,
    val mtimeMs: Long,
    val fileKey: String? = null,
    val sha256: String? = null,
)
