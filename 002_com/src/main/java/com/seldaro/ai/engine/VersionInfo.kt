package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, version, sizeBytes and sha256 are present; every other field takes its
 * default when absent.
 */
@Serializable
private data class VersionInfo(
    val id: String,          // logical model id
    val version: String,
    val sizeBytes: Long,     // declared size
    val sha256: String,      // hex digest

    // Optional metadata, with defaults when absent.
    val displayName: String = "",
    val task: String = "",
    val sourceId: String = "curated",
    val sourceUrl: String? = null,
    val license: String = "",
    val licenseSource: String = "",
    val quantization: String? = null,
    val integrity: String = "",
    val licenseAcceptedAtEpochMs: Long? = null,
    val catalogRevision: String? = null,

    // Weights file
    val weightFile: String = ""
)
