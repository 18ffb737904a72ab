package com.seldaro.ai.ai.catalog

import kotlinx.serialization.Serializable

/**
 * A persisted record that a user accepted the license of a model.
 */
@Serializable
data class LicenseAcceptance(
    val modelId: String,
    val license: String,
    val acceptedAtEpochMs: Long,
    val sourceId: String,
    val sourceUrl: String? = null,
)
