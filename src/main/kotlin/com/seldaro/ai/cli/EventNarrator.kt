package com.seldaro.ai.cli

import com.seldaro.ai.platform.redact
import com.seldaro.ai.training.TrainerEvent

/**
 * Renders [TrainerEvent]s as short human progress lines, or as NOTHING at
 * all.
 *
 * The value here is not the formatting — it's what gets dropped. This
 * keeps bookkeeping events (`queued`, `state`, `hello`) to one line each,
 * throttles step/progress chatter to a few lines per phase, and always
 * speaks for the things a person is waiting for: phases advancing,
 * artifacts landing, eval and checkpoint results, warnings, and failure —
 * with the event's own hint attached.
 */
class EventNarrator(
    private val tag: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var lastStepMillis = 0L
    private var lastStepBucket = -1L
    // Keyed by `what`, so each named counter is throttled on its own.
    private val progressBuckets = HashMap<String, Long>()
    private val progressMillis = HashMap<String, Long>()

    /**
     * The line to print for [event], or null to keep the terminal quiet.
     * Stateful: carries the throttle across calls.
     */
    fun describe(event: TrainerEvent): String? = when (event) {
        is TrainerEvent.Queued -> {
            "[$tag] ${event.job ?: "job"} queued" +
                (event.position?.let { " (position $it)" } ?: "") +
                (event.reason?.let { ": $it" } ?: "")
        }

        is TrainerEvent.State -> {
            "[$tag] ${event.job ?: "job"} ${event.from?.wire ?: "?"} -> ${event.to?.wire ?: "?"}" +
                (event.phase?.let { " ($it)" } ?: "") +
                (event.reason?.let { ": $it" } ?: "")
        }

        is TrainerEvent.Hello -> {
            val runner = event.backend ?: event.engine ?: "?"
            val device = event.deviceName ?: event.deviceKind ?: "?"
            val resumed = event.resumeFidelity?.let { " (resumed, ${it.wire})" } ?: ""
            "[$tag] runner up: $runner on $device$resumed"
        }

        is TrainerEvent.Phase ->
            if (event.status == "end") null // only the start of a phase is announced
            else "[$tag] phase ${event.name ?: "?"}" +
                (event.detail?.let { ": $it" } ?: "")

        is TrainerEvent.Step -> step(event)

        is TrainerEvent.Eval ->
            "[$tag] eval (${event.kind ?: "?"}) at step ${event.step ?: "?"}: " +
                "loss ${number(event.evalLoss)}"

        is TrainerEvent.Checkpoint ->
            "[$tag] checkpoint at step ${event.step ?: "?"} " +
                "(${event.fidelity?.wire ?: "unknown fidelity"})"

        is TrainerEvent.Artifact ->
            "[$tag] artifact ${event.kind ?: "?"}" +
                (event.variant?.let { " $it" } ?: "")

        is TrainerEvent.Verify ->
            "[$tag] verify ${event.artifact ?: "?"} ${event.check ?: "?"}: " +
                (if (event.passed == true) "passed" else "FAILED") +
                (event.detail?.let { " (${clip(it)})" } ?: "")

        is TrainerEvent.Warning ->
            "[$tag] warning ${event.code ?: "?"}: ${clip(event.message)}"

        is TrainerEvent.Error ->
            "[$tag] error ${event.code ?: "?"}: ${clip(event.message)}" +
                (event.hint?.let { " — ${clip(it)}" } ?: "")

        is TrainerEvent.Registered ->
            "[$tag] registered ${event.modelId ?: "?"}"

        is TrainerEvent.Interrupted ->
            "[$tag] interrupted (${event.reason ?: "?"})" +
                (if (event.willAutoResume == true) "; resumes automatically" else "")

        is TrainerEvent.End -> {
            val verdict = event.state?.wire ?: "?"
            "[$tag] settled: $verdict" +
                (event.failure?.let { " (${it.code})" } ?: "")
        }

        is TrainerEvent.Reopened ->
            "[$tag] reopened (${event.action?.wire ?: "?"})"

        is TrainerEvent.Progress -> progress(event)

        is TrainerEvent.Sample ->
            "[$tag] sample ${event.promptId ?: "?"} (${event.variant ?: "?"}): " +
                clip(event.text, SAMPLE_CHARS)

        is TrainerEvent.Log -> event.message?.let { "[$tag] ${clip(it)}" }

        is TrainerEvent.StopAck ->
            "[$tag] runner stopping (${event.mode?.wire ?: "?"}" +
                (if (event.willCheckpoint == true) ", writing a checkpoint)" else ")")

        else -> null
    }

    private fun step(event: TrainerEvent.Step): String? {
        // A step event without a step number prints nothing.
        val step = event.step ?: return null
        val of = event.maxSteps
        // A line when the step count crosses a twentieth of the run or 15s
        // pass — grounded in TIME and POSITION, never event COUNT, so a
        // runner that salvos events cannot flood the terminal.
        val bucket = if (of != null && of > 0) step * STEP_BUCKETS / of else -1L
        val now = clock()
        // The first step and the final step always print, whatever the throttle says.
        val emit = step <= 1 || step == of ||
            bucket > lastStepBucket ||
            now - lastStepMillis >= STEP_EVERY_MILLIS
        if (!emit) return null
        // Both marks move on every printed line, so a line printed for a new bucket also restarts
        // the 15s window.
        lastStepBucket = bucket
        lastStepMillis = now

        val position = of?.let { "/$it" } ?: ""
        val loss = number(event.loss)
        val eta = event.etaSeconds?.let { " eta ${duration(it)}" } ?: ""
        return "[$tag] step $step$position loss $loss$eta"
    }

    private fun progress(event: TrainerEvent.Progress): String? {
        val what = event.what ?: return null
        val done = event.done ?: return null
        val total = event.total
        val now = clock()
        if (total != null && total > 0) {
            // Lines on the way, not on every byte: one per tenth.
            val bucket = done * PROGRESS_BUCKETS / total
            val last = progressBuckets[what]
            // A bucket at or below the last one printed stays quiet, but done == total always
            // prints, so 100% is never swallowed. If a counter restarts lower, it stays silent
            // until it passes its old bucket.
            if (bucket <= (last ?: -1L) && done != total) return null
            progressBuckets[what] = bucket
            // Integer division rounds down: 999 of 1000 shows 99%.
            return "[$tag] $what ${done * 100 / total}%"
        }
        // Open-ended counters get the same budget as steps: time-rate.
        val last = progressMillis[what] ?: 0L
        if (now - last < STEP_EVERY_MILLIS) return null
        progressMillis[what] = now
        return "[$tag] $what $done ${event.unit.orEmpty()}".trimEnd()
    }

    private fun clip(text: String?, max: Int = MESSAGE_CHARS): String {
        // Redaction runs first, then newlines are flattened so one event never spans several
        // terminal lines.
        val flat = redact(text.orEmpty()).replace('\n', ' ').trim()
        // take(max - 1) plus the ellipsis keeps a clipped result at exactly max chars.
        return if (flat.length <= max) flat else flat.take(max - 1) + "…"
    }

    // Four significant digits: 0.123456 prints as 0.1235.
    private fun number(value: Double?): String =
        value?.let { "%.4g".format(it) } ?: "?"

    private fun duration(seconds: Long): String = when {
        // Hours drop the seconds: 3725 gives 1h2m, while 125 gives 2m5s.
        seconds >= HOUR -> "${seconds / HOUR}h${seconds % HOUR / MINUTE}m"
        seconds >= MINUTE -> "${seconds / MINUTE}m${seconds % MINUTE}s"
        else -> "${seconds}s"
    }

    private companion object {
        const val STEP_BUCKETS = 20L        // ~5% of a run per line
        const val PROGRESS_BUCKETS = 10L
        const val STEP_EVERY_MILLIS = 15_000L
        const val MESSAGE_CHARS = 240
        const val SAMPLE_CHARS = 100
        const val HOUR = 3_600L
        const val MINUTE = 60L
    }
}
