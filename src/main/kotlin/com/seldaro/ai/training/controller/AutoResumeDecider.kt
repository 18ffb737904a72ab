package com.seldaro.ai.training.controller

import com.seldaro.ai.training.AutoResumePolicy
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.TrainingJobRecord
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decides whether a job should auto-resume, from its runtime spec and event history.
 */
public class AutoResumeDecider(private val engine: JobEngine) {

    private companion object {
        const val DEFAULT_MAX_AUTO_RESUMES: Int = 3

        // Codes left out of the failure history, like the interrupting codes.
        val OWNER_LOSS = setOf("owner_shutdown")

        // State wires before and after a transition that ends an attempt.
        val ACTIVE_WIRES = setOf("starting", "running", "stopping")
        val END_WIRES = setOf("failed", "cancelled", "interrupted")
    }

    public fun decide(record: TrainingJobRecord): JobSignal {
        val specJson = record.specJson
        val runtime = specJson?.let { EventReader.parse(it)?.obj("runtime") }
        // Auto-resume stays on unless the runtime spec sets it to false; a missing spec, runtime
        // block or key leaves it on.
        val autoResume = (runtime?.get("auto_resume") as? JsonPrimitive)?.content != "false"
        val maxAutoResumes = runtime?.long_("max_auto_resumes")?.toInt()
            ?: DEFAULT_MAX_AUTO_RESUMES
        return AutoResumePolicy.decide(
            autoResume = autoResume,
            hasCheckpoint = record.hasCheckpoint,
            attempt = record.attempt,
            maxAutoResumes = maxAutoResumes,
            lastAttemptEndCodes = attemptEndCodes(record).filter {
                // Interrupts and owner shutdown are not held against the job; null codes from
                // attempts with no known end are kept.
                it !in (FailureCodes.INTERRUPTING_CODES + OWNER_LOSS)
            },
        )
    }

    /**
     * End code for each attempt: from the runner's done event, else the exit record,
     * else the reason of the last state transition that ended the attempt.
     */
    public fun attemptEndCodes(record: TrainingJobRecord): List<String?> {
        val events = engine.reader.all(record.id)
        val run = engine.layout.run(record.id)
        // One entry per attempt, numbered from 1; attempt 0 yields an empty list.
        return (1..record.attempt).map { attempt ->
            val a = events.filter { it.long_("attempt") == attempt.toLong() }
            // A succeeded runner report maps to "succeeded" whatever its code; otherwise its code
            // is used, which may be null.
            val done = a.lastOrNull { it.str("src") == "runner" && it.str("type") == "done" }
            when {
                done != null ->
                    if (done.str("status") == "succeeded") "succeeded" else done.str("code")
                else -> ControllerFiles.readObject(run.exitJson(attempt))
                    ?.str("classified")
                    ?: a.lastOrNull {
                        // Only moves from an active state to an end state count, and the last such
                        // move supplies the reason.
                        it.str("type") == "state" &&
                            it.str("from") in ACTIVE_WIRES && it.str("to") in END_WIRES
                    }?.str("reason")
            }
        }
    }
}
