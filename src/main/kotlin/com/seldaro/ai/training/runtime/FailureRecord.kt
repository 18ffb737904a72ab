/*
 * Serializable record of one failure, where step and retryable may be omitted and take their
 * defaults.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.Serializable

@Serializable
data class FailureRecord(
    val code: String,
    val message: String,
    val step: String? = null,
    val retryable: Boolean = false,
    val at: String
)
