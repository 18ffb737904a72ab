/*
 * Host details for kotlinx serialization; each field defaults to null, so input lacking any key
 * still decodes.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostInfo(
    val name: String? = null,
    val os: String? = null,
    val arch: String? = null,
    val distro: String? = null,
    @SerialName("platform_verification")
    val platformVerification: String? = null,
)
