package com.seldaro.ai.cli

import java.util.concurrent.atomic.AtomicReference

/** Routes "the terminal envelope is on the wire" to the armed [ShutdownDrain], if any. */
object TerminalEnvelopeDrain {
    private val armed = AtomicReference<ShutdownDrain?>(null)

    fun arm(drain: ShutdownDrain) = armed.set(drain)

    fun disarm(drain: ShutdownDrain) {
        // compareAndSet keeps a newer armed drain in place when an older one closes.
        armed.compareAndSet(drain, null)
    }

    fun envelopeFlushed() {
        // With nothing armed, the report is dropped.
        armed.get()?.envelopeFlushed()
    }
}
