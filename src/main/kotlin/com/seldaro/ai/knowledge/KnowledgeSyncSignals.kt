/*
 * Broadcasts the kind of each knowledge-graph write to current collectors; with no replay, writes
 * made while nobody collects are lost.
 */
package com.seldaro.ai.knowledge

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Announces committed knowledge-graph writes, by entity kind, to whoever syncs the graph.
 */
object KnowledgeSyncSignals {
    private val kgWrites = MutableSharedFlow<String>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Kinds of the entities written, in write order. */
    val writes: SharedFlow<String> = kgWrites.asSharedFlow()

    fun notifyKgWrite(kind: String) {
        // tryEmit never suspends; once 64 kinds sit unread, the oldest is dropped.
        kgWrites.tryEmit(kind)
    }
}
