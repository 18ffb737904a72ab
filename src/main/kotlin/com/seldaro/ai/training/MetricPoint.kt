/*
 * Holds one serializable training metric record for a step; any missing optional measurement
 * decodes as null.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only gradNorm and tokPerSec get snake_case keys; other fields keep their Kotlin names.
 */
@Serializable
data class MetricPoint(
    val step: Long,
    val kind: String,
    val loss: Double? = null,
    val lr: Double? = null,
    @SerialName("grad_norm") val gradNorm: Double? = null,
    @SerialName("tok_per_s") val tokPerSec: Double? = null,
)
