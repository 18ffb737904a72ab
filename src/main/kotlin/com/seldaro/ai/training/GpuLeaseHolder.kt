package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so records missing any key still decode.
 */
@Serializable
data class GpuLeaseHolder(
    @SerialName("holder_pid") val holderPid: Long? = null,
    val job: String? = null,
    val home: String? = null,
    val user: String? = null,
    val since: String? = null,
)
