package com.seldaro.ai.training.controller

import com.seldaro.ai.training.runtime.TrainingLayout
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.decodeTrainerEvent
import com.seldaro.ai.training.process.FileTailer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads a job's events file without ever loading the whole file into memory.
 *
 * **Paging model.** A caller asks for the next [max] events *after* a given `seq`.
 * We tail the file from the reader's cached byte offset (records the reader's position per
 * job) and resume from there; if `afterSeq` is behind the cache (a client re-asking from an
 * earlier point, e.g. to page backwards), we rewind the tail to byte 0 and re-scan with a
 * filter. Either way we read in JSONL boundaries and stop as soon as the page is full.
 *
 * **Follow model.** We keep reading until a terminal `end` event is emitted *and* the owner
 * is done, with idle wakeups checking the liveness probe so a crashed owner doesn't leave
 * the stream hanging forever.
 */
class EventReader(
    private val layout: TrainingLayout,
    /** How often the follow stream re-checks for new bytes. */
    private val pollMillis: Long = DEFAULT_POLL_MILLIS,
) {
    /** Per-job cached resume point: `seq` of the last event we consumed and its byte offset. */
    private val positions = ConcurrentHashMap<String, Pair<Long, Long>>()

    /**
     * Return up to [max] parsed events for [jobId] with `seq > afterSeq`, in file order.
     */
    fun page(jobId: String, afterSeq: Long, max: Int): List<JsonObject> {
        val dir = layout.run(jobId)
        val file = dir.events
        if (!file.isFile) return emptyList()

        val cached = positions[jobId]
        val startOffset =
            if (cached != null && afterSeq >= cached.first && cached.second <= file.length()) {
                cached.second // resume from where we left off
            } else {
                0L // rewind (first read, or a backwards re-ask)
            }
        val tailer = FileTailer(file, startOffset)
        val out = ArrayList<JsonObject>()
        // The cache records the last event skipped (seq at or below afterSeq), never a returned
        // one, so repeating a request from the same afterSeq resumes from that offset and still
        // sees the same events.
        var lastSeq = cached?.first ?: 0L
        var lastOff = startOffset
        while (out.size < max) {
            val lines = tailer.poll(maxLines = BATCH_LINES)
            if (lines.isEmpty()) break
            for (line in lines) {
                val obj = parse(line.text) ?: continue
                val seq = seqOf(obj) ?: continue
                if (seq <= afterSeq) {
                    lastSeq = seq
                    lastOff = line.endOffset
                    continue
                }
                out += obj
                // Lines left in the batch are dropped; the tailer is local, so later calls are
                // unaffected.
                if (out.size >= max) break
            }
        }
        // Nothing is cached when no positive seq was skipped, e.g. afterSeq 0 with no prior cache
        // entry.
        if (lastSeq > 0) positions[jobId] = lastSeq to lastOff
        return out
    }

    /** Read the whole log (replay). Allocates only the replayed events; for huge files prefer [page]. */
    fun all(jobId: String): List<JsonObject> = page(jobId, 0L, Int.MAX_VALUE)

    /**
     * Like [page], but when nothing is available yet waits up to [waitMillis] for new events,
     * re-reading after each append signal (or poll interval) until the deadline passes.
     */
    suspend fun awaitPage(
        jobId: String,
        afterSeq: Long,
        max: Int,
        waitMillis: Long,
        appended: StateFlow<Long>? = null,
    ): List<JsonObject> {
        val first = page(jobId, afterSeq, max)
        if (first.isNotEmpty() || waitMillis <= 0L) return first
        // nanoTime is monotonic, so wall-clock changes do not shorten or stretch the wait.
        val deadline = System.nanoTime() + waitMillis * 1_000_000
        while (true) {
            val remaining = (deadline - System.nanoTime()) / 1_000_000
            if (remaining <= 0L) return page(jobId, afterSeq, max)
            // Each wait is capped at pollMillis, so appends that never bump the signal are still
            // found; e.g. waitMillis 1000 with 250 ms polls gives about four re-reads.
            waitForAppend(appended, afterSeq, minOf(remaining, pollMillis))
            val next = page(jobId, afterSeq, max)
            if (next.isNotEmpty()) return next
        }
    }

    /**
     * Hook the follow stream drives.
     *  - [isSettled]: true once the owner reached a terminal status. Used to end a healthy
     *    completed stream.
     *  - [ownerAlive]: liveness probe; used only while caught up with no new bytes.
     *    `false` + not settled ⇒ the owner crashed without announcing it, so we
     *    end the stream rather than hang. `null` disables the liveness check.
     */
    class FollowHooks(
        val isSettled: suspend () -> Boolean,
        val ownerAlive: (suspend () -> Boolean)? = null,
        /** When non-null, follow-reads wait until this counter passes the last seen seq instead
         *  of polling. Null ⇒ file polling. */
        val appended: StateFlow<Long>? = null,
    )

    /** Follow-read: emit every event after [afterSeq] as it's appended, until the settle conditions hold. */
    fun follow(jobId: String, afterSeq: Long, hooks: FollowHooks): Flow<TrainerEvent> = flow {
        val dir = layout.run(jobId)
        val file = dir.events
        /**
         * Following always scans from byte 0 and filters by seq; it does not use the page cache.
         */
        val tailer = FileTailer(file, startOffset = 0L)
        var lastSeq = afterSeq
        // If the run's terminal event is already at the resume point, the stream is
        // complete-by-construction (e.g. a client replaying into a finished job) — end it
        // after draining the bounded file rather than tailing on.
        var endSeen = afterSeq > 0 && (lineAt(jobId, afterSeq)?.let(::typeOf) == "end")
        loop@ while (true) {
            val lines = tailer.poll(maxLines = BATCH_LINES)
            var emitted = false
            for (line in lines) {
                val obj = parse(line.text) ?: continue
                val seq = seqOf(obj) ?: continue
                if (seq > lastSeq) {
                    val ev = decodeTrainerEvent(obj)
                    emit(ev)
                    lastSeq = seq
                    // An event after an end clears endSeen, so only a final end lets the stream
                    // close.
                    endSeen = ev is TrainerEvent.End
                    emitted = true
                }
            }
            // A full batch suggests more is buffered, so the settle and liveness checks wait for a
            // short batch.
            if (lines.size >= BATCH_LINES) continue // bounded batch: drain the backlog before settle-checking
            // Caught up: end once the terminal event has been flushed and the owner settled.
            if (endSeen && !hasMore(file, tailer.offset) && hooks.isSettled().takeIf { it } == true && !hasMore(file, tailer.offset)) {
                break
            }
            if (emitted) continue // loop again promptly to drain any buffered backlog before idling
            // Owner gone without a terminal event (crashed / reaped) and no new bytes ⇒ bail.
            val alive = hooks.ownerAlive
            // Liveness is probed only when caught up, so a dead owner's already-written events are
            // still emitted before the stream ends.
            if (alive != null && !hasMore(file, tailer.offset)) {
                val owned = alive()
                if (!owned && !hooks.isSettled()) break
            }
            // No new bytes — wait for the next append (via the in-process signal when present).
            waitForAppend(hooks.appended, lastSeq, pollMillis)
        }
    }.flowOn(Dispatchers.IO)

    /** Read the single line with this [seq] (null if absent). */
    private fun lineAt(jobId: String, seq: Long): JsonObject? {
        // Take the first event after seq - 1 and only accept it if it carries exactly this seq.
        val page = page(jobId, afterSeq = seq - 1, max = 1)
        val obj = page.firstOrNull() ?: return null
        // If that seq is absent, page returns the next higher event, which this rejects.
        return if (seqOf(obj) == seq) obj else null
    }

    private fun typeOf(obj: JsonObject): String? = (obj["type"] as? JsonPrimitive)?.content

    /** Does [file] extend past [offset]? (There are unread bytes.) */
    private fun hasMore(file: java.io.File, offset: Long): Boolean =
        file.length() > offset && FileTailer(file, offset).poll(1).isNotEmpty()

    /** Suspend until the in-process append counter passes [afterSeq], or [millis] elapses. Falls back to
     *  a plain delay when no in-process signal is available (file-polling fallback path). */
    private suspend fun waitForAppend(appended: StateFlow<Long>?, afterSeq: Long, millis: Long) {
        if (appended == null) {
            delay(millis)
            return
        }
        // StateFlow.first sees the current value, so a counter already past afterSeq returns at
        // once; a timeout yields null and the caller re-reads either way.
        withTimeoutOrNull(millis) { appended.first { it > afterSeq } }
    }

    companion object {
        const val DEFAULT_POLL_MILLIS = 250L

        /** Lines fetched per poll while following. */
        private const val BATCH_LINES = 512

        fun parse(text: String): JsonObject? {
            val trimmed = text.trim()
            // Malformed or half-written lines yield null and are skipped by callers rather than
            // failing the read.
            if (trimmed.isEmpty() || !trimmed.startsWith("{")) return null
            return runCatching { ControllerFiles.JSON.parseToJsonElement(trimmed) as? JsonObject }.getOrNull()
        }

        /**
         * A fractional or non-numeric seq gives null, so that line is ignored.
         */
        fun seqOf(obj: JsonObject): Long? = (obj["seq"] as? JsonPrimitive)?.longOrNull
    }
}
