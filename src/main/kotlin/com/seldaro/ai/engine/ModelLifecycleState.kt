/*
 * Models one model's install as a closed set of states: idle, downloading with byte counts and
 * ETA, verifying, installed, or failed with a reason.
 */
package com.seldaro.ai.engine

/** Download/verify/install lifecycle of a single model. */
sealed class ModelLifecycleState {
    data object Idle : ModelLifecycleState()
    data class Downloading(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val etaSec: Long,
    ) : ModelLifecycleState()
    data object Verifying : ModelLifecycleState()
    data object Installed : ModelLifecycleState()
    data class Failed(val reason: String) : ModelLifecycleState()
}
