package com.seldaro.ai.training.inference

/**
 * Answers "what does the training lane still expect to consume".
 */
fun interface TrainingHeadroomProvider {
    /** The current active training job's headroom, or `null` when no job is active. */
    suspend fun runningJob(): TrainingHeadroom?

    companion object {
        /** Provider that never reports a running job. */
        val NONE = TrainingHeadroomProvider { null }
    }
}
