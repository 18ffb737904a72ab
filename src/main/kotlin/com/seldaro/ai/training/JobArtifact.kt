package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadata for one completed job artifact.
 *
 * **This model does NOT carry artifact bytes**. It holds only descriptive
 * metadata such as the path, sha256 and registered model id.
 */
@Serializable
data class JobArtifact(
    val kind: String,
    val variant: String? = null,
    val path: String,
    val sha256: String? = null,
    val bytes: Long? = null,
    @SerialName("registered_model_id") val registeredModelId: String? = null,
    val verification: String? = null,
)
