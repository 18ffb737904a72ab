package com.seldaro.ai.engine.inference

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The in-process and sidecar inference implementations; either may be absent.
 */
@Serializable
data class InferenceCapability(
    @SerialName("in_process") val inProcess: InProcessInference? = null,
    val sidecar: SidecarInference? = null,
)
