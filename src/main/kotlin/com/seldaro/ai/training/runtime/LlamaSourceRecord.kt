/*
 * Describes one installed llama source as a serializable record: tag, directory, archive SHA-256
 * and install time.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys for the hash and install time use the snake_case names given by SerialName.
 */
@Serializable
data class LlamaSourceRecord(
    val tag: String,
    val dir: String,
    @SerialName("archive_sha256") val archiveSha256: String,
    @SerialName("installed_at") val installedAt: String,
)
