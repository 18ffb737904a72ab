package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Outcome of a remove operation. */
@Serializable
data class RemoveOutcome(
    val removed: Boolean,
    val code: String? = null,
    val message: String? = null,
    @SerialName("loaded_by") val loadedBy: String? = null,
)
