package com.seldaro.ai.training

/** One persisted training metric point. */
data class TrainingMetricRow(
    val id: Long? = null,
    val jobId: String,
    /** Which run attempt this point belongs to. */
    val attempt: Int,
    val step: Long,
    /** One of [KIND_TRAIN], [KIND_EVAL], [KIND_BASELINE], [KIND_FINAL]. */
    val kind: String,
    val loss: Double? = null,
    val lr: Double? = null,
    val gradNorm: Double? = null,
    val tokensSeen: Long? = null,
    val tokPerSec: Double? = null,
    val peakMemBytes: Long? = null,
    val createdAt: Long,
) {
    /**
     * Keeps only step, kind, loss, lr, gradNorm and tokPerSec. The id, jobId, attempt, tokensSeen,
     * peakMemBytes and createdAt fields are dropped from the point.
     */
    fun toPoint(): MetricPoint = MetricPoint(step, kind, loss, lr, gradNorm, tokPerSec)

    companion object {
        const val KIND_TRAIN = "train"
        const val KIND_EVAL = "eval"
        const val KIND_BASELINE = "baseline"
        const val KIND_FINAL = "final"
    }
}
