/*
 * Adapts a ShutdownDrain to StopSignal, forwarding waiting, handler completion and closing
 * straight to that drain.
 */
package com.seldaro.ai.cli

internal class DrainStopSignal(private val drain: ShutdownDrain = ShutdownDrain()) : StopSignal {
    override suspend fun awaitStop() {
        drain.awaitStopRequest()
    }

    override fun handlerFinished() = drain.handlerFinished()

    override fun close() = drain.close()
}
