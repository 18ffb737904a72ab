package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadata for one extracted Trainer tree.
 */
@Serializable
data class TrainerRecord(
    val version: String,
    val protocol: Int,
    @SerialName("spec_revision") val specRevision: Int,
    /** sha256 of the extracted tree. */
    @SerialName("tree_sha256") val treeSha256: String,
    /** The subdir name the tree was extracted to. */
    val dir: String,
    @SerialName("extracted_at") val extractedAt: String,
)
