package com.seldaro.ai.training.probe

/** Counts of CI runner listeners and workers found on the host. */
data class CiRunnerCount(val listeners: Int, val workers: Int) {
    /**
     * Sum of both counts, recomputed on every read.
     */
    val total: Int get() = listeners + workers
}
