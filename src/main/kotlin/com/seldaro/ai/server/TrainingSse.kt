package com.seldaro.ai.server

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondBytesWriter
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeStringUtf8
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Server-Sent Events rendering of a training job's events.
 *
 * The pump runs inside Ktor's `respondBytesWriter` block, writing straight to the response
 * channel and flushing after every frame.
 */
internal object TrainingSse {

    private const val TAG = "TrainingSse"

    /**
     * The comment line written on idle intervals, so that intermediaries see traffic on a quiet
     * connection. A `:`-prefixed line is comment syntax and is discarded by conforming readers.
     */
    private const val KEEP_ALIVE = ": keep-alive\n\n"

    /**
     * Where to resume from: the standard `Last-Event-ID` header wins over the `after` query
     * parameter. Defaults to 0, the beginning of the job's events.
     */
    fun resumeAfter(call: ApplicationCall): Long {
        // A missing, unparsable or negative header falls through to the `after` query parameter.
        val fromHeader = call.request.headers["Last-Event-ID"]
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it >= 0 }
        return fromHeader ?: call.longQuery("after", 0L, 0L, Long.MAX_VALUE)
    }

    /**
     * One event as an SSE frame.
     */
    fun frame(event: TrainerEvent): String = buildString {
        // A malformed event has no parsed form, so its raw line is sent as the data.
        val data = when (event) {
            is TrainerEvent.Malformed -> event.line
            else -> event.raw.toString()
        }
        // The `id:` field is written only when a sequence exists, so a reconnecting client's
        // `Last-Event-ID` names the last numbered event it received.
        event.seq?.let { append("id: ").append(it).append('\n') }
        append("event: ").append(eventName(event.type)).append('\n')
        // The data must not contain a bare line break or the frame would end early, so every
        // line gets its own `data:` field.
        for (line in data.split("\r\n", "\n", "\r")) {
            // `split` always returns at least one element, so empty data still yields one `data:`
            // line.
            append("data: ").append(line).append('\n')
        }
        // The blank line ends the frame and makes the reader dispatch it.
        append('\n')
    }

    /**
     * `event:` names limited to a safe vocabulary. A type name with a line break in it would
     * otherwise inject SSE fields; a name with nothing left degrades to `message`.
     */
    private fun eventName(type: String): String {
        val safe = type.lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
        return safe.ifEmpty { "message" }
    }

    //region lifetime

    /**
     * Stream a job's events as SSE until the job's end has been written and the job is confirmed
     * settled, or until the client goes away.
     */
    suspend fun stream(
        call: ApplicationCall,
        controller: TrainingController,
        jobId: String,
        afterSeq: Long,
        limits: TrainingRouteLimits,
    ) {
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        // Asks nginx-style proxies not to buffer the stream.
        call.response.header("X-Accel-Buffering", "no")
        call.respondBytesWriter(contentType = ContentType.Text.EventStream, status = HttpStatusCode.OK) {
            try {
                pump(channel = this, controller = controller, jobId = jobId, afterSeq = afterSeq, limits = limits)
            } catch (e: CancellationException) {
                // Coroutine cancellation is this same exception type, so it is rethrown rather
                // than logged as a routine end.
                throw e // let structured concurrency unwind
            } catch (e: Exception) {
                // A watcher going away mid-stream is routine; the first line of the message is
                // enough for the log.
                Logger.d(TAG, "event stream of $jobId ended: ${e.firstLine()}")
            }
        }
    }

    /**
     * Pump [controller]'s events for [jobId] into [channel] until the job's end is written and
     * confirmed settled, or the channel closes.
     *
     * [kotlinx.coroutines.flow.takeWhile] only stops collecting once its predicate returns
     * `false`, so frames are written from inside the predicate.
     */
    internal suspend fun pump(
        channel: ByteWriteChannel,
        controller: TrainingController,
        jobId: String,
        afterSeq: Long,
        limits: TrainingRouteLimits,
    ) {
        // Two writers, one channel: the event frames and the keep-alive ticker. An interleaved
        // partial write would corrupt a frame, so every write is under the lock.
        val mutex = Mutex()

        suspend fun send(text: String) {
            mutex.withLock {
                channel.writeStringUtf8(text)
                channel.flush()
            }
        }

        // The `retry:` field, written before any event, sets how long the client waits before
        // reconnecting.
        send("retry: ${limits.sseRetryMillis}\n\n")

        coroutineScope {
            val keepAlive = launch {
                while (isActive) {
                    // The delay comes first, so the first keep-alive is sent one interval after
                    // the stream starts.
                    delay(limits.keepAliveMillis)
                    send(KEEP_ALIVE)
                }
            }
            // The ticker is a child of this `coroutineScope`, so without the cancel in `finally`
            // the scope would wait on its endless loop and the pump would never return.
            try {
                // The highest sequence written so far. Only writes ever raise it.
                var delivered = afterSeq

                controller.events(jobId, afterSeq)
                    .takeWhile { event ->
                        // Events at or below the last written sequence were already sent:
                        // skip them and keep collecting.
                        val done = event.seq?.takeIf { it <= delivered } != null
                        // Events without a sequence are never skipped, because only a present
                        // sequence at or below `delivered` counts as already sent.
                        if (done) return@takeWhile true
                        send(frame(event))
                        // Events without a sequence leave `delivered` unchanged, and skipped
                        // events never reach this line, so it only ever rises.
                        event.seq?.let { delivered = it }
                        // After an end event, stop only if a re-read confirms the job is settled
                        // with nothing newer to send.
                        if (event is TrainerEvent.End) stillSettled(controller, jobId, delivered).not() else true
                    }
                    .collect { /* everything is written in the predicate */ }
            } finally {
                // Stop the keep-alive ticker however collection ends.
                keepAlive.cancel()
            }
        }
    }

    /**
     * Whether the job is settled with no events after [lastSeq], read as a single-event page.
     *
     * Cancellation is rethrown; any other failure is logged and counts as not settled, so the
     * stream stays open.
     */
    internal suspend fun stillSettled(controller: TrainingController, jobId: String, lastSeq: Long): Boolean =
        try {
            // One event after `lastSeq` is enough to tell whether anything newer exists.
            val probe = controller.eventsPage(jobId, lastSeq, 0L, 1)
            probe.settled && probe.events.isEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.d(TAG, "could not re-read $jobId after its end: ${e.firstLine()}")
            false
        }

    //endregion
}
