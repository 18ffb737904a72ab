package com.seldaro.ai.db

/**
 * One row of `training_metrics`, as read back by selectTrainingMetrics.
 */
data class Training_metrics(
    val id: Long,
    val jobId: String,
    val attempt: Long,
    val step: Long,
    val kind: String,
    val loss: Double?,
    val lr: Double?,
    val gradNorm: Double?,
    val tokensSeen: Long?,
    val tokPerSec: Double?,
    val peakMemBytes: Long?,
    val createdAt: Long,
)
