/*
 * Tails one attempt's runner events file and turns each complete line into job-record updates,
 * metric rows and engine callbacks. ingestAvailable pulls batches from the FileTailer, and process
 * checks or rebuilds each line's envelope, drops rseq values already folded, warns on gaps and
 * appends the line to the engine log. fold then decodes that logged copy and either calls the
 * engine at once or queues metric rows and record updaters. flush writes the queues in one store
 * update and runs at each batch end and before the hello, phase and done callbacks, so the engine
 * sees current rows. helloSeen, doneSeen and doneCode are volatile so another thread can read
 * them.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.DoneStatus
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingMetricRow
import com.seldaro.ai.training.decodeTrainerEvent
import com.seldaro.ai.training.process.FileTailer
import com.seldaro.ai.training.process.TailLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Reads **one attempt's** runner events file and folds each line into the
 * job row.
 *
 * Per line, in order: copy the line into the canonical job log first, detect
 * rseq gaps, then decode and apply.
 *
 * Event types without anything to fold are ignored, never a crash.
 */
class EventIngestor(
    private val engine: JobEngine,
    val jobId: String,
    val attempt: Int,
    run: RunDirLayout,
    startOffset: Long,
    /** The last runner `rseq` already folded. */
    private var lastRseq: Long,
    private val watchdog: ProgressWatchdog? = null,
) {
    /**
     * The line size given here matches the 64 KiB limit named in the truncated-line warning;
     * longer lines arrive with truncated set and only their prefix.
     */
    private val tailer = FileTailer(run.runnerEvents(attempt), startOffset, 65536)

    @Volatile
    var helloSeen = false
        private set

    @Volatile
    var doneSeen = false
        private set

    @Volatile
    var doneCode: String? = null
        private set

    /**
     * Only the latest Error is kept, and it is passed to onDone when Done arrives; a newer Error
     * replaces an older one.
     */
    private var lastError: TrainerEvent.Error? = null

    /** Current byte position in the runner events file. */
    val offset: Long
        get() = tailer.offset

    /** Ingests everything complete it can read; returns how many lines were read. */
    suspend fun ingestAvailable(): Int {
        var total = 0
        // Each pass reads at most BATCH_LINES lines and the loop stops at the first empty poll, so
        // one call drains everything already complete in the file.
        while (true) {
            val lines = withContext(Dispatchers.IO) { tailer.poll(BATCH_LINES) }
            if (lines.isEmpty()) break
            for (line in lines) process(line)
            // The flush comes before the offset is persisted, so a stored offset never points past
            // facts that exist only in the pending lists.
            flush()
            // Persist the position after every batch, not every line.
            engine.persistIngestOffset(jobId, attempt, tailer.offset)
            total += lines.size
        }
        return total
    }

    private suspend fun process(line: TailLine) {
        // 1. Envelope parse. A truncated line is rebuilt from its prefix; a
        //    normal line must carry v=1 + a string `type`.
        val obj: JsonObject = if (line.truncated) {
            // A truncated line's JSON cannot be parsed, so a stub is built from its prefix;
            // without a readable type the line is reported and skipped.
            truncatedStub(line.text) ?: run {
                badLine(line, "a line over 64 KiB with no readable envelope")
                return
            }
        } else {
            val parsed = EventReader.parse(line.text)
            if (parsed == null) {
                badLine(line, "not a JSON object")
                return
            }
            val v = (parsed["v"] as? JsonPrimitive)?.longOrNull
            if (v != 1L) {
                // Not a v1 envelope: skip it whole.
                badLine(line, "not a v1 event (v=${parsed["v"]})")
                return
            }
            if ((parsed["type"] as? JsonPrimitive)?.takeIf { it.isString } == null) {
                badLine(line, "no string 'type'")
                return
            }
            parsed
        }

        // 2. Resume idempotence + gap detection — keyed on the RUNNER's rseq.
        val rseq = (obj["rseq"] as? JsonPrimitive)?.longOrNull
        // Lines without an rseq skip both checks and are always logged and folded. Example: with
        // lastRseq 5, rseq 5 is dropped, while rseq 9 warns that 6..8 are missing and sets
        // lastRseq to 9.
        if (rseq != null) {
            if (rseq <= lastRseq) return // already folded
            if (rseq > lastRseq + 1) {
                val msg = "runner events ${lastRseq + 1}..${rseq - 1} of attempt $attempt " +
                    "are missing (rseq jumped to $rseq)"
                engine.ownerWarning(jobId, attempt, "event_gap", msg)
            }
            lastRseq = rseq
        }

        // 3. Canonical log — write FIRST, then fold.
        val canonical = engine.log.appendRunner(jobId, obj)
        // The watchdog hears of every logged line, including types that fold ignores.
        watchdog?.onRunnerLine()

        // 4. Apply.
        fold(decodeTrainerEvent(canonical))
    }

    /**
     * Fold works on the decoded logged copy, not the raw line. Hello, non-end Phase and Done flush
     * first and then call the engine; Step, Eval, Checkpoint and Validated only queue work for the
     * next flush.
     */
    private suspend fun fold(event: TrainerEvent) {
        when (event) {
            is TrainerEvent.Hello -> {
                helloSeen = true
                flush()
                watchdog?.onHello()
                engine.onHello(jobId, attempt, event)
            }
            is TrainerEvent.Phase -> {
                // A Phase with no name, or with status "end", changes nothing, and the watchdog
                // does not hear of it either.
                val to = event.name ?: return
                if (event.status == "end") return
                watchdog?.onPhase(to)
                flush()
                engine.onRunnerPhase(jobId, to)
            }
            is TrainerEvent.Progress -> watchdog?.onProgress()
            is TrainerEvent.Heartbeat -> engine.onHeartbeat(jobId, event.rssBytes)
            is TrainerEvent.Step -> {
                watchdog?.onStep()
                engine.onStepPeak(jobId, event.peakMemBytes)
                // A Step with no step number still feeds the watchdog and the peak memory, but
                // records no metric row and no progress.
                val step = event.step ?: return
                pendingMetrics += TrainingMetricRow(
                    jobId = jobId, attempt = attempt, step = step, kind = "train",
                    loss = event.loss, lr = event.lr, gradNorm = event.gradNorm,
                    tokensSeen = event.tokensSeen, tokPerSec = event.tokPerSec,
                    peakMemBytes = event.peakMemBytes, createdAt = engine.nowMillis(),
                )
                // maxOf keeps stepsDone from going backwards when steps arrive out of order;
                // etaSeconds is replaced even when the new value is null.
                pendingUpdates += { r ->
                    r.copy(
                        stepsDone = maxOf(r.stepsDone, step),
                        stepsTotal = event.maxSteps ?: r.stepsTotal,
                        lastLoss = event.loss ?: r.lastLoss,
                        etaSeconds = event.etaSeconds,
                    )
                }
            }
            is TrainerEvent.Eval -> {
                // Any eval kind other than baseline or final is stored as "eval".
                val kind = when (event.kind) {
                    "baseline" -> "baseline"
                    "final" -> "final"
                    else -> "eval"
                }
                // An eval without a step number is recorded at step 0.
                pendingMetrics += TrainingMetricRow(
                    jobId = jobId, attempt = attempt, step = event.step ?: 0L,
                    kind = kind, loss = event.evalLoss,
                    createdAt = engine.nowMillis(),
                )
                pendingUpdates += { r ->
                    when {
                        // A baseline eval sets only baselineEvalLoss; final and other evals both
                        // set lastEvalLoss.
                        kind == "baseline" -> r.copy(
                            baselineEvalLoss = event.evalLoss ?: r.baselineEvalLoss,
                        )
                        else -> r.copy(lastEvalLoss = event.evalLoss ?: r.lastEvalLoss)
                    }
                }
            }
            is TrainerEvent.Checkpoint -> {
                watchdog?.onProgress()
                // A checkpoint with no path still counts as progress but leaves the record
                // unchanged.
                val path = event.path ?: return
                pendingUpdates += { r ->
                    r.copy(
                        checkpointPath = path,
                        resumeFidelity = event.fidelity ?: r.resumeFidelity,
                    )
                }
            }
            is TrainerEvent.Validated -> {
                val h = event.resolvedHash ?: return
                pendingUpdates += { r -> r.copy(resolvedHash = h) }
            }
            is TrainerEvent.Error -> lastError = event
            is TrainerEvent.Done -> {
                doneSeen = true
                // On success doneCode is "succeeded"; otherwise it is the event's code, which may
                // be null.
                doneCode = if (event.status == DoneStatus.SUCCEEDED) "succeeded" else event.code
                flush()
                engine.onDone(jobId, attempt, event, lastError)
            }
            // Other event types carry nothing to fold.
            else -> {}
        }
    }

    // Pending facts accumulate so a batch of steps is ONE update, and are
    // flushed before any transition.
    private val pendingMetrics = mutableListOf<TrainingMetricRow>()
    /**
     * Updaters are applied in arrival order, so later events win on the fields they set.
     */
    private val pendingUpdates = mutableListOf<(TrainingJobRecord) -> TrainingJobRecord>()

    private suspend fun flush() {
        if (pendingMetrics.isNotEmpty()) {
            engine.store.appendMetrics(pendingMetrics.toList())
            pendingMetrics.clear()
        }
        if (pendingUpdates.isEmpty()) return
        val updates = pendingUpdates.toList()
        pendingUpdates.clear()
        // lastSeq is read after this batch's lines were appended, so the record points at the
        // newest logged entry.
        val lastSeq = engine.log.lastSeq(jobId)
        // All queued updaters go into one store update, and lastSeq and updatedAt are then stamped
        // on the result.
        engine.store.update(jobId) { r ->
            updates.fold(r) { acc, f -> f(acc) }.copy(lastSeq = lastSeq, updatedAt = engine.nowMillis())
        }
        engine.notifyChanged(jobId)
    }

    // -------------------------------------------------------------------------
    // Bad lines — never fatal
    // -------------------------------------------------------------------------

    private suspend fun badLine(line: TailLine, reason: String) {
        // The text is cut before redaction and cut again afterwards, since redaction can change
        // its length.
        val excerpt = JobLogReader.redactLine(line.text.take(EXCERPT_CHARS)).take(EXCERPT_CHARS)
        Logger.w(TAG, "job $jobId attempt $attempt: bad runner event line at byte ${line.startOffset}: $reason")
        engine.ownerWarning(
            jobId, attempt, "bad_event_line",
            "runner line at byte ${line.startOffset} of attempt $attempt ignored: $reason: \"$excerpt\"",
        )
    }

    /** Reconstructs what a truncated line's prefix still says, or null without a readable type. */
    private fun truncatedStub(prefix: String): JsonObject? {
        val type = TYPE_FIELD.find(prefix)?.groupValues?.get(1) ?: return null
        val rseq = RSEQ_FIELD.find(prefix)?.groupValues?.get(1)?.toLongOrNull()
        val ts = TS_FIELD.find(prefix)?.groupValues?.get(1)
        return buildJsonObject {
            // The stub always carries v=1 and truncated=true, plus the job and attempt of this
            // ingestor, so it passes the same rseq checks as a normal line.
            put("v", 1)
            rseq?.let { put("rseq", it) }
            ts?.let { put("ts", it) }
            put("job", jobId)
            put("attempt", attempt)
            put("type", type)
            put("truncated", true)
        }
    }

    private companion object {
        const val TAG = "EventIngestor"

        /** Lines read per poll — bounds a catch-up burst. */
        const val BATCH_LINES = 256

        /** Redacted excerpt length for a bad-line warning. */
        const val EXCERPT_CHARS = 80

        /**
         * The type must be 1 to 64 letters, digits or underscores; a prefix cut inside the type
         * value does not match.
         */
        val TYPE_FIELD = Regex("\"type\"\\s*:\\s*\"([A-Za-z0-9_]{1,64})\"")
        /**
         * Capping rseq at 18 digits keeps any match below Long.MAX_VALUE, so toLongOrNull cannot
         * overflow.
         */
        val RSEQ_FIELD = Regex("\"rseq\"\\s*:\\s*(\\d{1,18})")
        val TS_FIELD = Regex("\"ts\"\\s*:\\s*\"([0-9T:.\\-Z+]{10,40})\"")
    }
}
