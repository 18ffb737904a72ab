package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobPhases
import com.seldaro.ai.training.JobState

/**
 * The pure phase model — this lists the phases of a job kind and places one job
 * on them. Provision jobs have no phases and yield an empty timeline.
 */
object PhaseTimelineModel {
    fun phasesOf(kind: JobKind): List<String> = when (kind) {
        JobKind.TRAIN -> JobPhases.TRAIN_PHASES
        JobKind.EXPORT -> JobPhases.EXPORT_PHASES
        JobKind.IMPORT -> listOf("hashing", "copying", "promoting")
        JobKind.EVAL -> listOf("loading", "generating")
        JobKind.PROVISION -> emptyList()
    }

    /**
     * The whole timeline for a job, in phase order.
     *  - SUCCEEDED: every phase done.
     *  - QUEUED: the wait reason is the current phase (or "waiting"), the rest pending.
     *  - otherwise: phases before the reported one are done, that one is current,
     *    failed, or pending for a cancelled/interrupted run; the rest pending. A
     *    phase the kind doesn't know is put first as current (failed if the job
     *    failed) with every known phase pending.
     */
    fun of(kind: JobKind, state: JobState, phase: String?): List<Pair<String, PhaseStatus>> {
        val phases = phasesOf(kind)
        // A finished job ignores the reported phase entirely.
        if (state == JobState.SUCCEEDED) return phases.map { it to PhaseStatus.DONE }
        if (state == JobState.QUEUED) {
            // A queued job reports a wait reason, not a work phase. Anything outside the wait list
            // falls back to "waiting", which label() reads as "waiting in queue".
            val wait = phase?.takeIf { it in JobPhases.QUEUED_PHASES } ?: "waiting"
            return listOf(wait to PhaseStatus.CURRENT) + phases.map { it to PhaseStatus.PENDING }
        }
        // indexOf(null) is -1, so a missing phase lands in the unknown branch below.
        val index = phases.indexOf(phase)
        if (index < 0) {
            // With no phase at all, every known phase is just pending. For example, IMPORT gives
            // hashing, copying and promoting, all PENDING.
            val unknown = if (phase != null) {
                listOf(phase to if (state == JobState.FAILED) PhaseStatus.FAILED else PhaseStatus.CURRENT)
            } else {
                emptyList()
            }
            return unknown + phases.map { it to PhaseStatus.PENDING }
        }
        val stopped = state == JobState.FAILED || state == JobState.CANCELLED ||
            state == JobState.INTERRUPTED
        return phases.mapIndexed { i, name ->
            name to when {
                i < index -> PhaseStatus.DONE
                // This must come before the stopped check, since stopped also covers FAILED.
                i == index && state == JobState.FAILED -> PhaseStatus.FAILED
                // A cancelled or interrupted run leaves its phase pending rather than current.
                i == index && stopped -> PhaseStatus.PENDING
                i == index -> PhaseStatus.CURRENT
                else -> PhaseStatus.PENDING
            }
        }
    }

    /** Raw phase to label: waits read as full phrases, the rest get underscores turned into spaces. */
    fun label(phase: String): String = when (phase) {
        "awaiting_gpu" -> "waiting for the GPU"
        "awaiting_memory" -> "waiting for memory"
        "awaiting_runtime" -> "waiting for runtime setup"
        "waiting" -> "waiting in queue"
        else -> phase.replace('_', ' ')
    }
}
