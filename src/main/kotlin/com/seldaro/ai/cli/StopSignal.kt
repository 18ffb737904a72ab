package com.seldaro.ai.cli

/** A source of "stop now" that the caller must report back on. */
interface StopSignal {
    suspend fun awaitStop()

    /**
     * Call once handling of the stop has completed.
     */
    fun handlerFinished()

    fun close()
}
