/*
 * Holds one local model record as immutable values: origin and location, optional hash and
 * architecture metadata, and links to a parent model and job.
 */
package com.seldaro.ai.db

/**
 * All properties are vals, so a changed record needs copy(); only the nullable fields may be
 * missing.
 */
data class Local_model_lineage(
    val id: String,
    val origin: String,
    val kind: String,
    val format: String,
    val location: String,
    val path: String,
    val sha256: String?,
    val sizeBytes: Long?,
    val arch: String?,
    val paramCount: Long?,
    val quant: String?,
    val ctxLen: Long?,
    val chatTemplateSha: String?,
    val baseRef: String?,
    val parentModelId: String?,
    val jobId: String?,
    val specHash: String?,
    val resolvedHash: String?,
    val datasetSha256: String?,
    val verification: String?,
    val status: String,
    val displayName: String,

    val createdAt: Long,
    val updatedAt: Long
)
