package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Capability warning: a code, a human-readable message,
 * and an optional hint.
 */
@Serializable
data class CapabilityWarning(
    val code: String,
    val message: String,
    val hint: String? = null,
)
