/*
 * Holds one serializable view of a job; samples and isSettled have no backing fields, so they are
 * computed on read and never serialized.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One observed view of a job: its summary, metric points, log tail and final samples. */
@Serializable
data class JobSnapshot(
    val summary: TrainingJobSummary,
    val metrics: List<MetricPoint> = emptyList(),
    @SerialName("log_tail") val logTail: List<String> = emptyList(),
    val finals: List<JobSample> = emptyList(),
) {
    val samples: List<JobSample> get() = finals
    val isSettled: Boolean get() = summary.settled
}
