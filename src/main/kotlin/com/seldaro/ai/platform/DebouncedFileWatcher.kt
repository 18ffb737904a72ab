/*
 * Decorates a file watcher: start, stop and the support check pass straight through, while changes
 * merges the delegate's batches and emits their union after a quiet period.
 */
package com.seldaro.ai.platform

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach

/**
 * Wraps a [FileWatcher] so that a burst of changes comes out as one set: paths are collected
 * until [quietMillis] pass without a new change, then emitted together.
 */
@OptIn(FlowPreview::class)
class DebouncedFileWatcher(
    private val delegate: FileWatcher,
    private val quietMillis: Long = 300L,
) : FileWatcher {
    override fun isSupported(): Boolean = delegate.isSupported()

    override val changes: Flow<Set<String>> = channelFlow {
        // Each collector gets its own pending set. Batches are added before debounce, so batches
        // that debounce drops still reach the union: {a} at 0 ms, {b} at 100 ms and {a, c} at 200
        // ms emit {a, b, c} at 500 ms.
        val pending = LinkedHashSet<String>()
        delegate.changes
            .onEach { batch -> synchronized(pending) { pending += batch } }
            .debounce(quietMillis)
            .collect {
                // The snapshot and the clear happen under the same lock that guards additions
                // upstream, so the two never interleave.
                val batch = synchronized(pending) { pending.toSet().also { pending.clear() } }
                if (batch.isNotEmpty()) send(batch)
            }
    }

    override fun start(roots: Set<String>) = delegate.start(roots)

    override fun stop() = delegate.stop()
}
