/*
 * Models the sidecar lifecycle as exactly one of four states: idle, starting, ready or failed.
 */
package com.seldaro.ai.training.inference

/** Lifecycle state of the sidecar server. */
sealed interface SidecarState {
    data object Idle : SidecarState
    data class Starting(val modelId: String) : SidecarState
    data class Ready(val session: SidecarSession) : SidecarState
    /**
     * A failure keeps its model id next to the classified error.
     */
    data class Failed(
        val modelId: String,
        val error: ClassifiedLoadError,
        val crashed: Boolean,
    ) : SidecarState
}
