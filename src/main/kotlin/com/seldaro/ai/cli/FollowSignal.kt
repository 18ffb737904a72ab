package com.seldaro.ai.cli

import kotlinx.coroutines.awaitCancellation

/**
 * The stop trigger for a follow wait. The production trigger is bound to the
 * shutdown hook; other callers may substitute a trigger they control.
 */
public interface FollowSignal {
    /** Suspends until the follow must stop. */
    public suspend fun awaitStop()

    /** Signals that the in-flight handler has finished. */
    public fun handlerFinished()

    /** Releases the trigger (a no-op for the stateless [NEVER] singleton). */
    public fun close()

    public companion object {
        /** The stop ceiling handed to the shutdown drain. */
        public const val FOREGROUND_STOP_CEILING_MS: Long = 240_000

        /** Production trigger: hook-bound, registering [FOREGROUND_STOP_CEILING_MS]. */
        public fun shutdownHook(): FollowSignal =
            DrainFollowSignal(ShutdownDrain(FOREGROUND_STOP_CEILING_MS))

        /** Trigger that never fires (cancel the calling scope to stop). */
        public val NEVER: FollowSignal = object : FollowSignal {
            override suspend fun awaitStop() {
                // Never returns normally: it suspends until the calling coroutine is cancelled,
                // then throws CancellationException.
                awaitCancellation()
            }

            // Nothing waits on handler completion here, so finishing needs no signal.
            override fun handlerFinished() {}

            // No resources are held, so closing repeatedly is harmless.
            override fun close() {}
        }
    }
}
