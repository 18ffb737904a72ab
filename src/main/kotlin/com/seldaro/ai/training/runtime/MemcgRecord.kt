/*
 * Holds one serializable measurement record whose JSON keys memcg_charges_cuda and measured_at map
 * to camelCase properties.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent when decoding, but result and measuredAt must be
 * present.
 */
@Serializable
data class MemcgRecord(
    @SerialName("memcg_charges_cuda") val chargesCuda: Boolean? = null,
    val result: String,
    val reason: String? = null,
    @SerialName("measured_at") val measuredAt: String,
    val driver: String? = null,
)
