@file:JvmName("ShutdownDrainKt")

package com.seldaro.ai.cli

/**
 * Waits for the handler, then for the terminal envelope flush, each up to its ceiling, and
 * reports which step (if any) timed out.
 */
fun drainForShutdown(
 awaitHandlerDone: (ceilingMs: Long) -> Boolean,
 awaitEnvelopeFlushed: (ceilingMs: Long) -> Boolean,
 handlerCeilingMs: Long = HANDLER_DRAIN_MS,
 flushCeilingMs: Long = FLUSH_DRAIN_MS,
): DrainOutcome {
    // The flush wait starts only after the handler finishes. Worst case is 6_000 + 500 = 6.5 s
    // before the hook returns.
    if (!awaitHandlerDone(handlerCeilingMs)) return DrainOutcome.HANDLER_TIMED_OUT
    return if (awaitEnvelopeFlushed(flushCeilingMs)) DrainOutcome.FLUSHED else DrainOutcome.FLUSH_TIMED_OUT
}

const val HANDLER_DRAIN_MS = 6_000L

const val FLUSH_DRAIN_MS = 500L
