package com.seldaro.ai.cli

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred

/**
 * Holds the host process in its shutdown hook until the handler has finished and the
 * [TerminalEnvelopeDrain] reports the terminal envelope delivered, each up to its ceiling.
 */
class ShutdownDrain(
 private val handlerCeilingMs: Long = HANDLER_DRAIN_MS,
 private val flushCeilingMs: Long = FLUSH_DRAIN_MS,
) {
    private val stopRequested = CompletableDeferred<Unit>()
    private val handlerDone = CountDownLatch(1)
    private val flushed = CountDownLatch(1)

    /**
     * runCatching keeps any failure in the drain from escaping the shutdown hook thread.
     */
    private val hook = Thread({ runCatching { drainOnShutdown() } }, "seldaro-cli-shutdown-drain")

    val stopHasBeenRequested: Boolean get() = stopRequested.isCompleted
    val flushHasBeenReported: Boolean get() = flushed.count == 0L

    suspend fun awaitStopRequest() {
        Runtime.getRuntime().addShutdownHook(hook)
        TerminalEnvelopeDrain.arm(this)
        stopRequested.await()
    }

    fun handlerFinished() = handlerDone.countDown()

    /** Only counts once the handler has finished; an earlier flush is ignored. */
    fun envelopeFlushed() {
        if (handlerDone.count == 0L) flushed.countDown()
    }

    fun close() {
        // removeShutdownHook throws IllegalStateException once shutdown has begun, so that failure
        // is swallowed here.
        runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
        // Once stop is requested the drain stays armed, so a late envelope flush can still release
        // the hook.
        if (!stopRequested.isCompleted) TerminalEnvelopeDrain.disarm(this)
    }

    fun drainOnShutdown(): DrainOutcome {
        // Completing this first wakes awaitStopRequest, so the handler can run and count down
        // handlerDone.
        stopRequested.complete(Unit)
        return drainForShutdown(
            awaitHandlerDone = { ms -> handlerDone.await(ms, TimeUnit.MILLISECONDS) },
            awaitEnvelopeFlushed = { ms -> flushed.await(ms, TimeUnit.MILLISECONDS) },
            handlerCeilingMs = handlerCeilingMs,
            flushCeilingMs = flushCeilingMs,
        )
    }
}
