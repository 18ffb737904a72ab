package com.seldaro.ai.db

/**
 * Plain data carrier for a local model's lineage/origin record.
 */
data class LocalModelLineageRow(
    val id: String,
    val origin: String,
    val kind: String,
    val format: String,
    val location: String,
    val path: String,
    val sha256: String? = null,
    val sizeBytes: Long? = null,
    val arch: String? = null,
    val paramCount: Long? = null,
    val quant: String? = null,
    val ctxLen: Long? = null,
    val chatTemplateSha: String? = null,
    val baseRef: String? = null,
    val parentModelId: String? = null,
    val jobId: String? = null,
    val specHash: String? = null,
    val resolvedHash: String? = null,
    val datasetSha256: String? = null,
    val verification: String? = null,
    val status: String = "available",
    val displayName: String = "",
    val createdAt: Long,
    val updatedAt: Long,
)
