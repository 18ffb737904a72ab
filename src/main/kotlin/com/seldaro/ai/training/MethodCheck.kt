package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Outcome of checking one backend/objective/adapter combination. Anything not
 * verified is blocked, with the stored reason when there is one.
 */
@Serializable
data class MethodCheck(
    val allowed: Boolean,
    val reason: String? = null,
    val experimental: Boolean = false,
)
