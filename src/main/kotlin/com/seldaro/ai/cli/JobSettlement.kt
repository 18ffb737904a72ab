/*
 * Decides how a followed training job appears in CLI output. chainedEvents joins the streams of
 * jobs that hand off to one another into one flow. settlementOutcome turns a job's stored summary
 * into a JSON payload, only on success, or a CliFailure whose details carry that payload.
 * jobPayload builds the payload. lastEventSeq pages through stored events so a watcher can start
 * after the newest one.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.trainingJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A follow stream that continues across jobs: a job that names a chained job (a
 * [TrainerEvent.Log] carrying [CHAINED_JOB_KEY]) and ends SUCCEEDED opens that next job's stream. The watcher sees
 * one continuous feed instead of settling at the first job.
 */
fun chainedEvents(
    first: String,
    afterSeq: Long,
    source: (String, Long) -> Flow<TrainerEvent>,
): Flow<TrainerEvent> = flow {
    // Holds the job to read next and the sequence to read after. Only the first job uses the
    // caller's afterSeq.
    var next: Pair<String, Long>? = first to afterSeq
    // Never follow a job twice, so a cycle in the follow chain cannot loop forever.
    val seen = HashSet<String>()
    while (next != null) {
        val (jobId, after) = next
        // Cleared before collecting, so the loop ends unless this job's stream names a follow-on
        // that settles SUCCEEDED.
        next = null
        // For a chain A to B to A, A and B are read, and the loop stops when A comes up again.
        if (!seen.add(jobId)) break
        var follow: String? = null
        var lastEnd: TrainerEvent.End? = null
        // Each stream is collected to its end before the next job is chosen, so a stream that
        // never completes never hands off. Only a string value under CHAINED_JOB_KEY counts;
        // numbers or objects there are ignored.
        source(jobId, after).collect { event ->
            emit(event)
            // A later chained job overwrites an earlier one.
            if (event is TrainerEvent.Log) {
                (event.raw[CHAINED_JOB_KEY] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { follow = it }
            }
            if (event is TrainerEvent.End) lastEnd = event
        }
        // Follow the next job only when this one settled SUCCEEDED.
        val followed = follow
        // A followed job's stream is new, so it is read from sequence 0. Only the last End of the
        // finished stream decides what to follow.
        if (followed != null && lastEnd?.state == JobState.SUCCEEDED) next = followed to 0L
    }
}

/**
 * Settlement outcome, already reconciled with the job: a terminal job answers or fails from its
 * stored truth; a job that is still moving settles as interrupted/stopped, naming the correct way
 * to continue (`train run --resume`, `seldaro serve`, or `watch`).
 */
fun settlementOutcome(
    summary: TrainingJobSummary,
    jobs: List<String>,
    stoppedBySignal: Boolean,
): JsonElement {
    // Built once, this payload is returned on success and otherwise embedded under details.job.
    val payload = jobPayload(summary, jobs)
    val resume = "seldaro train run --resume ${summary.id}"
    val details = buildJsonObject { put("job", payload) }
    // Empty unless a resumable TRAIN job. The failure hint uses it only when non-empty.
    val died = "It kept a checkpoint: `$resume`."
        .takeIf { summary.resumable && summary.kind == JobKind.TRAIN }.orEmpty()
    // Stored terminal states are checked before `stoppedBySignal`, so a signal that lands after
    // the job settled still reports its real outcome. Only SUCCEEDED returns; every other branch
    // throws.
    return when {
        summary.state == JobState.SUCCEEDED -> payload
        // The hint joins the stored hint and the checkpoint sentence with a space and is null when
        // both are absent. A hint "Free disk space." on a resumable TRAIN job j1 becomes "Free
        // disk space. It kept a checkpoint: `seldaro train run --resume j1`."
        summary.state == JobState.FAILED -> {
            // With no stored code, the message becomes the code with spaces, e.g. "trainer
            // crashed".
            val code = summary.failure?.code ?: "trainer_crashed"
            throw CliFailure(
                CliError(
                    code,
                    "Job ${summary.id} failed: ${summary.failure?.message ?: code.replace('_', ' ')}",
                    listOfNotNull(summary.failure?.hint, died.takeIf { it.isNotEmpty() })
                        .joinToString(" ").ifBlank { null },
                    details,
                ),
            )
        }
        // The cancellation hint covers three cases: a resumable TRAIN job, a TRAIN job with no
        // checkpoint, and any other kind.
        summary.state == JobState.CANCELLED -> throw CliFailure(
            CliError(
                "job_cancelled",
                "Job ${summary.id} was cancelled.",
                when {
                    summary.resumable && summary.kind == JobKind.TRAIN -> "It kept a checkpoint: `$resume` continues it."
                    summary.kind == JobKind.TRAIN -> "Nothing to resume from; start it again with `seldaro train run`."
                    else -> "Run the command again to start a new job."
                },
                details,
            ),
        )
        // A parked reason changes only the message. The hint depends on the job kind alone.
        // Non-terminal jobs fall to the two branches below, and only a signal stop gives
        // stopped-following.
        summary.state == JobState.INTERRUPTED -> throw CliFailure(
            CliError(
                "job_interrupted",
                if (summary.parkedReason != null) "Job ${summary.id} is paused (${summary.parkedReason}): nothing will resume it automatically."
                else "Job ${summary.id} is paused: it resumes when the app or `seldaro serve` starts.",
                if (summary.kind == JobKind.TRAIN) "Run `$resume`, or start the app or `seldaro serve`."
                else "Start the app or `seldaro serve`, which owns and finishes it.",
                details,
            ),
        )
        // Reached only for a job that is not terminal, while the watcher itself was stopped.
        stoppedBySignal -> throw CliFailure(
            CliError(
                CODE_STOPPED_FOLLOWING,
                "Stopped following job ${summary.id} (${summary.state.wire}); it continues on its owner.",
                "`seldaro train watch ${summary.id}` follows it again; `seldaro train cancel ${summary.id}` stops it.",
                details,
            ),
        )
        else -> throw CliFailure(
            CliError(
                "job_interrupted",
                "Job ${summary.id} is ${summary.state.wire} and no owner (the app or `seldaro serve`) is running on this host to move it.",
                "Start the app or run `seldaro serve`; it continues from where it is.",
                details,
            ),
        )
    }
}

/** A job summary as JSON, with the followed job chain under `jobs`. */
internal fun jobPayload(summary: TrainingJobSummary, jobs: List<String> = listOf(summary.id)): JsonObject {
    // The summary is encoded with the shared trainingJson configuration, so its field names match
    // the other training output.
    val base = trainingJson.encodeToJsonElement(TrainingJobSummary.serializer(), summary).jsonObject
    // The followed chain always lists at least the watched job.
    val chain = JsonArray(jobs.ifEmpty { listOf(summary.id) }.map { JsonPrimitive(it) })
    // Map `+` lets the right side win, so this `jobs` array replaces any `jobs` field in the
    // summary.
    return JsonObject(base + ("jobs" to chain))
}

/**
 * followToSettlement uses this when the controller no longer returns the followed job.
 */
fun jobNotFound(jobId: String): CliError =
    CliError("job_not_found", "No job $jobId on this host.", "`seldaro train list` shows the jobs this host knows.")

/**
 * The sequence of the newest stored event, so `train watch` resumes from it rather than replaying
 * history. Pages forward from 0 until a short page; bounded by [maxPages].
 */
internal suspend fun lastEventSeq(controller: TrainingController, jobId: String, maxPages: Int = 500): Long {
    var cursor = 0L
    // The return inside repeat leaves lastEventSeq itself, not just the current iteration.
    repeat(maxPages) {
        val page = controller.eventsPage(jobId, cursor, 0L, EVENTS_PAGE)
        // A page whose `nextAfter` does not advance would repeat forever, so it ends the scan. A
        // job with no events gives 0.
        if (page.events.isEmpty() || page.nextAfter <= cursor) return cursor
        // With exactly one full page of events, the next request comes back empty, and the loop
        // returns the cursor it already holds.
        cursor = page.nextAfter
        // A page shorter than the requested 200 is the last one. This size must match the request
        // above.
        if (page.events.size < EVENTS_PAGE) return cursor
    }
    // The scan stopped at `maxPages` (500 × 200 = 100,000 events), so this may fall short of the
    // newest event.
    return cursor
}
