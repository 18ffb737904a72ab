/*
 * Holds a GPU lease's path, scope, shared flag and holder, with the holder serialized under the
 * key held_by.
 */
package com.seldaro.ai.training

import com.seldaro.ai.training.lease.GpuLeaseHolder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding still succeeds when any of them is missing from the
 * input.
 */
@Serializable
data class GpuLeaseInfo(
    val path: String? = null,
    val scope: String? = null,
    val shared: Boolean? = null,
    @SerialName("held_by") val heldBy: GpuLeaseHolder? = null,
)
