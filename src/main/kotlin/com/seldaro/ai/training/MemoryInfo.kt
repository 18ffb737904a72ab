package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MemoryInfo(
    @SerialName("total_bytes") val totalBytes: Long? = null,
    @SerialName("available_bytes") val availableBytes: Long? = null,
    val unified: Boolean? = null,
    val source: String? = null,
    val guard: String? = null,
    @SerialName("reserve_bytes") val reserveBytes: Long? = null,
    @SerialName("memcg_delegated") val memcgDelegated: Boolean? = null,
    @SerialName("memcg_charges_cuda") val memcgChargesCuda: Boolean? = null,
)
