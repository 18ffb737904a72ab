package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of the Python training runtime: its state, tool versions and installed packages.
 * `state` defaults to "absent".
 */
@Serializable
data class RuntimeInfo(
    val state: String = "absent",
    val profile: String? = null,
    val uv: String? = null,
    val python: String? = null,
    val trainer: String? = null,
    val protocol: Int? = null,
    val spec: SpecVersionInfo? = null,
    val packages: Map<String, String> = emptyMap(),
    @SerialName("dev_override") val devOverride: Boolean = false,
    @SerialName("verified_at") val verifiedAt: String? = null,
)
