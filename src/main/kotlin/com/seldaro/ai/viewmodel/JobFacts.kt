/*
 * Folds a job's trainer events, in arrival order, into an immutable record of backend, device, GPU
 * lease, suspension, warning and memory facts. Each call returns a new copy, so callers must keep
 * the result.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainerEvent

/**
 * Facts folded out of a job's event stream.
 */
data class JobFacts(
    val backend: String? = null,
    val device: String? = null,
    val deviceKind: String? = null,
    val sleepInhibit: String? = null,
    val gpuLeaseScope: String? = null,
    val gpuLeaseWaitedSeconds: Double? = null,
    val suspendedSeconds: Double = 0.0,
    val warnings: List<TrainerEvent.Warning> = emptyList(),
    val peakMemBytes: Long? = null,
) {
    /**
     * A null field in an event keeps the earlier value, and event types not listed here leave the
     * facts unchanged.
     */
    fun fold(event: TrainerEvent): JobFacts = when (event) {
        is TrainerEvent.Hello -> copy(
            backend = event.backend ?: backend,
            device = event.deviceName ?: device,
            deviceKind = event.deviceKind ?: deviceKind,
            gpuLeaseScope = event.gpuLeaseScope ?: gpuLeaseScope,
            gpuLeaseWaitedSeconds = event.gpuLeaseWaitedSeconds ?: gpuLeaseWaitedSeconds,
        )
        is TrainerEvent.SleepInhibit -> copy(sleepInhibit = event.method ?: sleepInhibit)
        is TrainerEvent.HostSuspended -> copy(suspendedSeconds = suspendedSeconds + (event.seconds ?: 0.0))
        is TrainerEvent.Warning -> copy(warnings = (warnings + event).takeLast(MAX_WARNINGS))
        is TrainerEvent.Step -> event.peakMemBytes?.let {
            // Keeps a running maximum, so a step that reports 500 after an earlier 800 leaves 800.
            copy(peakMemBytes = maxOf(peakMemBytes ?: 0L, it))
        } ?: this
        else -> this
    }

    companion object {
        /**
         * Once this many warnings are held, takeLast drops the oldest first.
         */
        const val MAX_WARNINGS = 20
    }
}
