package com.seldaro.ai.engine.inference

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire mirror of the sidecar's `inference` object. */
@Serializable
data class SidecarInference(
    val engine: String? = null,
    val backend: String? = null,
    @SerialName("verified_offload") val verifiedOffload: Boolean? = null,
    val note: String? = null,
)
