/*
 * Implements `train logs` and `train cancel`, a helper that collects a job's most recent events,
 * and the parser for warm-resume batch overrides. recentEvents pages through the controller's
 * event cursor while holding only a fixed-size window, so memory does not grow with the length of
 * the stream. The two commands check their options, call the controller, and map its three
 * exception types to CliFailure as the other train commands do. They then print one progress line
 * and return a small JSON object. resumeOverrides is called by runRequest when a resume is
 * requested.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.runtime.BundleCorruptException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * This is the size of the window recentEvents returns. When there are more qualifying events, only
 * the newest 20 are kept.
 */
const val RECENT_EVENTS_LIMIT = 20

/**
 * Caps how many pages a single recentEvents call reads, so a stream whose pages never come back
 * short, or whose cursor keeps advancing, still returns.
 */
private const val MAX_EVENT_PAGES = 500

/**
 * The most recent non-heartbeat events for [jobId].
 *
 * Pages the events cursor forward to the live end of the stream and keeps the last
 * [RECENT_EVENTS_LIMIT]. Bounded by [MAX_EVENT_PAGES]: reaching the cap yields the newest
 * events found so far. Returns those events along with whether the live end was reached.
 */
internal suspend fun recentEvents(controller: TrainingController, jobId: String): Pair<List<JsonObject>, Boolean> {
    // ArrayDeque makes it cheap to drop the oldest entry from the front each time the window
    // overflows.
    val recent = ArrayDeque<JsonObject>()
    // Paging starts at cursor 0, so every call rescans the stream from its beginning rather than
    // resuming from an earlier position.
    var after = 0L
    repeat(MAX_EVENT_PAGES) {
        // The page size here must match the 200 in the end-of-stream check below.
        val page = controller.eventsPage(jobId, after, 0L, EVENTS_PAGE)
        for (event in page.events) {
            // Only events whose type is exactly "heartbeat" are skipped. Events with no type, or a
            // non-primitive type, are kept.
            if ((event["type"] as? JsonPrimitive)?.content != "heartbeat") {
                recent.addLast(event)
                // Dropping the oldest entry keeps the deque at 20 or fewer, so memory stays
                // bounded however many pages are read.
                if (recent.size > RECENT_EVENTS_LIMIT) recent.removeFirst()
            }
        }
        // A page shorter than the 200 requested means the live end was reached. A cursor that
        // fails to advance also ends the loop, since re-reading the same page would never
        // terminate.
        if (page.events.size < EVENTS_PAGE || page.nextAfter <= after) {
            // true marks the live end. The list is ordered oldest first, because events are
            // appended in page order.
            return recent.toList() to true
        }
        // By the check above, nextAfter is strictly greater than the previous cursor here, so each
        // page moves forward.
        after = page.nextAfter
    }
    // The cap was hit after scanning at most 500 × 200 = 100,000 events. The result is the newest
    // events seen, flagged as not reaching the live end.
    return recent.toList() to false
}

/**
 * `train logs JOB_ID` — the captured trainer output for the job, limited to the last `--tail` lines.
 */
internal suspend fun trainLogsCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
    val jobId = io.arg(0, "jobId")
    // When --tail is not given, 200 lines are requested.
    val tail = io.invocation.intOption("tail") ?: 200
    // The default of 200 already falls inside this range.
    if (tail !in 1..5000) {
        throw CliFailure(
            CliError(
                code = "bad_usage",
                message = "--tail must be between 1 and 5000; got $tail.",
            ),
        )
    }
    val log = try {
        // The tail passed to the controller is already known to lie within 1..5000.
        controller.logs(jobId, tail)
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(code = e.code, message = e.message ?: e.code, hint = e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                code = "bundle_corrupt",
                message = e.message ?: "the trainer bundle in this build is corrupt",
                hint = FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    return buildJsonObject { put("log", log) }
}

/**
 * `train cancel JOB_ID` — stop the job on the bridge: write a checkpoint first
 * (default) or stop immediately (`--now`).
 */
internal suspend fun trainCancelCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
    val jobId = io.arg(0, "jobId")
    val mode = if (io.invocation.flag("now")) StopMode.NOW else StopMode.CHECKPOINT
    val state = try {
        // The returned state feeds both the progress line and the result. Whether it is terminal
        // decides whether the checkpoint note is printed.
        controller.cancel(jobId, mode, requestedBy = "cli")
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(code = e.code, message = e.message ?: e.code, hint = e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                code = "bundle_corrupt",
                message = e.message ?: "the trainer bundle in this build is corrupt",
                hint = FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    // The checkpoint note is added only while the job is still running and a checkpoint stop was
    // asked for.
    io.progress(
        "[train] $jobId: ${state.wire}${if (!state.terminal && mode == StopMode.CHECKPOINT) " (writing a checkpoint before it stops)" else ""}",
    )
    // mode is echoed in its wire form, so the caller can see which kind of stop was requested, not
    // just the state that followed.
    return buildJsonObject {
        put("job_id", jobId)
        put("mode", mode.wire)
        put("state", state.wire)
    }
}

/**
 * Parses the warm-resume `--batch-size`/`--grad-accum` overrides. They must come as a pair:
 * a warm-start resume keeps `batch × accum`.
 */
internal fun resumeOverrides(invocation: CommandInvocation): ResumeOverrides? {
    val batchSize = invocation.intOption("batch-size")
    val gradAccum = invocation.intOption("grad-accum")
    // With neither option given, the resume keeps its stored batch settings.
    if (batchSize == null && gradAccum == null) return null
    // Exactly one of the two values is refused, because changing only one of them would change the
    // batch × accum product that a warm start keeps.
    if (batchSize == null || gradAccum == null) {
        throw CliFailure(
            CliError(
                code = "bad_usage",
                message = "--batch-size and --grad-accum go together: a warm-start resume keeps batch x accumulation.",
                hint = "Halve one and double the other, e.g. --batch-size 2 --grad-accum 8 for 4 x 4.",
            ),
        )
    }
    // This is checked after the pair check, so both values are known to be present here.
    if (batchSize < 1 || gradAccum < 1) {
        throw CliFailure(
            CliError(
                code = "bad_usage",
                message = "--batch-size and --grad-accum must be 1 or more.",
            ),
        )
    }
    // Only presence and the lower bound of 1 are checked here, and the values reach
    // ResumeOverrides as given. For example, 2 and 8 become perDeviceBatchSize 2 and
    // gradientAccumulationSteps 8.
    return ResumeOverrides(perDeviceBatchSize = batchSize, gradientAccumulationSteps = gradAccum)
}
