/*
 * Serializable series of one job's metric points, where a missing points list decodes as empty and
 * a missing baseline loss decodes as null.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MetricSeries(
    @SerialName("job_id") val jobId: String,
    val points: List<MetricPoint> = emptyList(),
    @SerialName("baseline_eval_loss") val baselineEvalLoss: Double? = null,
)
