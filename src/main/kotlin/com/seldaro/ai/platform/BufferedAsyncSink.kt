package com.seldaro.ai.platform

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * A [LogSink] wrapper that buffers log entries in an unbounded channel
 * and writes them to the underlying [delegate] on a background coroutine.
 *
 * ### Async writing
 *
 * Entries are enqueued without blocking the caller and processed by a
 * dedicated coroutine on [Dispatchers.Default].
 *
 * ### Buffer size
 *
 * The channel is a [Channel.UNLIMITED] buffer. To make sure every entry
 * has been written before shutting down, use [drain].
 *
 * @param delegate  The underlying sink that receives buffered entries.
 */
class BufferedAsyncSink(private val delegate: LogSink) : LogSink {

    private val channel = Channel<LogEntry>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Flush markers: completed when the background coroutine reaches this point
    private val pendingMarkers = Channel<CompletableDeferred<Unit>>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (entry in channel) {
                // This is an identity check, so a real entry with equal fields is still written
                // and never treated as a flush.
                if (entry === SENTINEL_ENTRY) {
                    val marker = pendingMarkers.tryReceive().getOrNull()
                    marker?.complete(Unit)
                    continue
                }
                try {
                    delegate.write(entry)
                } catch (t: Throwable) {
                    // Stdout fallback — the delegate itself threw.
                    // We avoid depending on Logger to prevent recursion.
                    System.out.println("BufferedAsyncSink delegate threw: ${t::class.simpleName}: ${t.message}")
                }
            }
        }
    }

    /**
     * On an unlimited channel, trySend fails only after close, and its result is ignored, so
     * writes after close are dropped silently.
     */
    override fun write(entry: LogEntry) {
        // Channel.send suspends; use trySend since this is not a coroutine.
        channel.trySend(entry)
    }

    /**
     * Wait for all currently buffered entries to be written to the
     * [delegate]. Call this before application shutdown to avoid
     * losing log entries.
     */
    suspend fun drain() {
        val marker = CompletableDeferred<Unit>()
        pendingMarkers.trySend(marker)
        // The marker must be queued before the sentinel. The consumer takes one marker per
        // sentinel, so the reverse order could find no marker and leave drain waiting forever.
        channel.trySend(SENTINEL_ENTRY)
        marker.await()
    }

    /**
     * Fire-and-forget flush. Does not wait for the write to complete.
     * Usable from a non-coroutine context.
     */
    fun flush() {
        val marker = CompletableDeferred<Unit>()
        pendingMarkers.trySend(marker)
        channel.trySend(SENTINEL_ENTRY)
    }

    /**
     * Close the channel and cancel the background coroutine.
     * After close, [write] will be a no-op.
     */
    fun close() {
        channel.close()
        pendingMarkers.close()
        // A drain already waiting when close runs never completes, because the consumer that
        // completes markers is cancelled.
        scope.cancel()
    }

    private companion object {
        /**
         * Sentinel entry used to signal a flush marker through the channel.
         * The drain/flush mechanism sends this after the marker; when the
         * background coroutine encounters it, it completes the marker.
         */
        private val SENTINEL_ENTRY = LogEntry(
            LogLevel.DEBUG,
            "__flush__",
            "",
            null,
            0L,
        )
    }
}
