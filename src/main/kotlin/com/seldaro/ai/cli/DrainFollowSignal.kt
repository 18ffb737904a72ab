package com.seldaro.ai.cli

/**
 * A [FollowSignal] backed by a [ShutdownDrain]: stop requests, handler completion and
 * closing are forwarded to the drain.
 */
internal class DrainFollowSignal(
    private val drain: ShutdownDrain,
) : FollowSignal {
    /**
     * Suspends until the drain receives a stop request.
     */
    override suspend fun awaitStop() {
        drain.awaitStopRequest()
    }

    /**
     * Reports handler completion to the drain.
     */
    override fun handlerFinished() = drain.handlerFinished()

    override fun close() = drain.close()
}
