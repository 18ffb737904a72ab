/*
 * Holds a backend's id and availability, plus optional verification, profile and reason fields.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Their null defaults let decoding accept input that omits verified, profile or reason.
 */
@Serializable
data class BackendInfo(
    val id: String,
    val available: Boolean,
    val verified: Boolean? = null,
    val profile: String? = null,
    val reason: String? = null,
)
