/*
 * Holds one version's metadata as an immutable serializable value: the identity, size and SHA-256
 * hash are required, while license, provenance, file-list and architecture fields fall back to
 * defaults or null.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, only id, version, sizeBytes and sha256 must appear in decoded input,
 * and input missing any of them fails to decode. Every other property has a default, so input that
 * leaves it out still decodes. Data-class equality compares every field, including both file
 * lists.
 */
@Serializable
data class VersionInfo(
    val id: String,
    val version: String,
    val sizeBytes: Long,
    val sha256: String,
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
    val weightFile: String = "",

    val origin: String? = null,
    val kind: String? = null,
    val format: String? = null,
    val location: String? = null,
    val arch: String? = null,
    val paramCount: Long? = null,
    val ctxLen: Long? = null,
    val chatTemplateSha: String? = null,
    val eosTokenId: Long? = null,
    val shards: List<VersionFile> = emptyList(),
    val files: List<VersionFile> = emptyList(),
    val jobId: String? = null,
    val specHash: String? = null,
    val resolvedHash: String? = null,
    val datasetSha256: String? = null,
    val baseRef: String? = null,
    val parentModelId: String? = null,
    val baseModelId: String? = null,
    val verification: String? = null,
    val licenseNote: String? = null,
    val sourceLicense: String? = null,

    val registeredAtEpochMs: Long? = null,
)
