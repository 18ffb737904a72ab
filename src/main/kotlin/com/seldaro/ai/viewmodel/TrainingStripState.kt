package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary

/**
 * What the Training Manager strip conveys right now: one line for a job that
 * needs attention, is running or is queued, silence (null) otherwise.
 */
data class TrainingStripState(
    val text: String,
    val tone: Tone,
    /** True while work is in progress, so the strip animates (pulse). */
    val pulse: Boolean,
    val jobId: String?,
) {
    enum class Tone { INFO, WARNING, DANGER }

    companion object {
        /**
         * [acknowledged] holds ack keys of rows the user tapped/dismissed
         * so they stop showing in the strip.
         */
        fun of(jobs: List<TrainingJobSummary>, acknowledged: Set<String>): TrainingStripState? {
            // 1. Attention states, until acknowledged: failed, and settled-interrupted.
            val attention = jobs.firstOrNull { j ->
                val needsAttention = when (j.state) {
                    JobState.FAILED -> true
                    // An interrupted job that is not yet settled matches neither here nor the
                    // active states below.
                    JobState.INTERRUPTED -> j.settled
                    else -> false
                }
                // The key carries the attempt, so a retried job that fails again shows once more.
                // Acknowledged rows are skipped, so the next unacknowledged one surfaces instead.
                needsAttention && ackKey(j) !in acknowledged
            }
            // Attention outranks active and queued work.
            if (attention != null) {
                return if (attention.state == JobState.FAILED) {
                    TrainingStripState(
                        "Training failed · ${attention.name}", Tone.DANGER,
                        pulse = false, jobId = attention.id,
                    )
                } else {
                    TrainingStripState(
                        "Training paused · ${attention.name}", Tone.WARNING,
                        pulse = false, jobId = attention.id,
                    )
                }
            }

            // 2. Active work: the first active job in list order.
            val active = jobs.firstOrNull {
                it.state == JobState.RUNNING || it.state == JobState.STARTING ||
                    it.state == JobState.STOPPING || it.state == JobState.FINALIZING
            }
            if (active != null) {
                return TrainingStripState(activeText(active), Tone.INFO, pulse = true, jobId = active.id)
            }

            // 3. Queued work: say what the last queued job is waiting on,
            //    or how many jobs are queued.
            val queued = jobs.filter { it.state == JobState.QUEUED }
            if (queued.isNotEmpty()) {
                // The last queued job in list order, not the first, supplies both the detail text
                // and the jobId.
                val head = queued.last()
                // An unrecognised phase falls back to the count of all queued jobs, e.g. "3
                // queued".
                val detail = when (head.phase) {
                    "awaiting_runtime" -> "Setting up training runtime"
                    "awaiting_gpu" -> "Waiting for GPU"
                    "awaiting_memory" -> "Waiting for memory"
                    else -> "${queued.size} queued"
                }
                return TrainingStripState(detail, Tone.INFO, pulse = false, jobId = head.id)
            }

            return null // silence
        }

        /** Ack key includes the attempt, so each attempt is acknowledged separately. */
        fun ackKey(job: TrainingJobSummary) = "${job.id}#${job.attempt}"

        private fun activeText(j: TrainingJobSummary): String {
            val verb = when (j.kind) {
                JobKind.TRAIN -> "Training"
                JobKind.EXPORT -> "Converting"
                JobKind.PROVISION -> "Setting up"
                JobKind.IMPORT -> "Importing"
                JobKind.EVAL -> "Comparing"
            }
            // Percent appears only when stepsTotal is positive and uses integer division. For
            // example, 37 of 120 steps gives " 30%". The clamp keeps stepsDone past the total at
            // 100%.
            val pct = j.stepsTotal?.takeIf { it > 0 }?.let {
                " ${(j.stepsDone * 100 / it).coerceIn(0, 100)}%"
            } ?: ""
            val eta = j.etaSeconds?.let { " · ETA ${WizardFormat.duration(it)}" } ?: ""
            // For example, a FINALIZING TRAIN job with no ETA at 37 of 120 reads "Training 30% ·
            // registering".
            val finishing = if (j.state == JobState.FINALIZING) " · registering" else ""
            return "$verb$pct$eta$finishing"
        }
    }
}
