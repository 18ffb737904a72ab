package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobRecord

/**
 * Slot-aware, priority-ordered staging of the next jobs to admit.
 *
 * Jobs run in two execution lanes: accelerator-bound work (training, export,
 * evaluation) and CPU-bound work (dataset import, provisioning), each with its
 * own number of slots. Within each lane, higher [TrainingJobRecord.priority]
 * admits first, then older jobs.
 *
 * The queue itself is ordering policy only.
 */
class JobQueue(
    val acceleratorSlots: Int = 1,
    val cpuSlots: Int = 2,
) {
    /** Resource lane a job kind executes on. */
    enum class Lane { ACCELERATOR, CPU }

    fun laneOf(kind: JobKind): Lane = when (kind) {
        JobKind.TRAIN, JobKind.EXPORT, JobKind.EVAL -> Lane.ACCELERATOR
        JobKind.IMPORT, JobKind.PROVISION -> Lane.CPU
    }

    /** Queued jobs in scheduling order: priority desc, then creation asc, then id. */
    fun ordered(queued: Collection<TrainingJobRecord>): List<TrainingJobRecord> =
        queued.filter { it.state == JobState.QUEUED }
            .sortedWith(compareByDescending<TrainingJobRecord> { it.priority }
                .thenBy { it.createdAt }
                .thenBy { it.id })

    /** 0-based position among same-lane queued jobs (0 = admits next), or -1. */
    fun position(queued: Collection<TrainingJobRecord>, jobId: String): Int {
        val all = ordered(queued)
        // Returns -1 also when the job exists but is not QUEUED, since ordered() drops it.
        val target = all.firstOrNull { it.id == jobId } ?: return -1
        val lane = laneOf(target.kind)
        // Only same-lane jobs count, so a CPU job can be at 0 behind higher-priority accelerator
        // jobs.
        return all.filter { laneOf(it.kind) == lane }.indexOfFirst { it.id == jobId }
    }

    /**
     * The jobs to admit next given the kinds of jobs already active.
     * Returns at most the number of free slots per lane, in priority order.
     */
    fun candidates(
        queued: Collection<TrainingJobRecord>,
        activeKinds: Collection<JobKind>,
    ): List<TrainingJobRecord> {
        val all = ordered(queued)
        val out = ArrayList<TrainingJobRecord>()
        // Output is grouped by lane in enum order, so accelerator candidates come before CPU ones
        // whatever their priority.
        for (lane in Lane.entries) {
            val used = activeKinds.count { laneOf(it) == lane }
            // A lane can hold more active jobs than slots, so free may be negative, e.g. 1 slot
            // with 2 active TRAIN jobs gives -1; the check also keeps take() from throwing on it.
            val free = (if (lane == Lane.ACCELERATOR) acceleratorSlots else cpuSlots) - used
            if (free > 0) out += all.filter { laneOf(it.kind) == lane }.take(free)
        }
        return out
    }
}
