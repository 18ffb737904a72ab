package com.seldaro.ai.training.inference

/**
 * The memory the active training job is still expected to consume.
 *
 * @property headroomBytes the predicted margin above what is already committed; `0` when unknown.
 */
data class TrainingHeadroom(
    val jobId: String,
    val headroomBytes: Long = 0L,
) {
    /**
     * Derives the headroom expected while [estimatedPeakBytes] lands on top of [currentBytes].
     *
     * A missing [currentBytes] collapses to [estimatedPeakBytes] alone. A missing [estimatedPeakBytes]
     * yields `0`. The result never goes below `0`.
     */
    companion object {
        fun of(
            jobId: String,
            estimatedPeakBytes: Long?,
            currentBytes: Long?,
        ): TrainingHeadroom {
            // For example, a peak of 8 GiB over 5 GiB committed gives 3 GiB. With 9 GiB committed
            // it gives 0.
            val headroom = when {
                estimatedPeakBytes == null -> 0L
                // With no current reading, the whole peak counts as still to come.
                currentBytes == null -> estimatedPeakBytes
                else -> maxOf(0L, estimatedPeakBytes - currentBytes)
            }
            return TrainingHeadroom(jobId = jobId, headroomBytes = headroom)
        }
    }
}
