/*
 * Adds each emitted set of changed paths to the view model's pending set under its mutex and
 * publishes the pending count, then replaces any running flush job with a fresh debounceAndFlush
 * launch; nothing is queued while auto-reindex is off.
 */
package com.seldaro.ai.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** Queues changed paths and restarts the debounced flush while auto-reindex is enabled. */
internal class AutoReindexPathsCollector(private val viewModel: AppViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val paths: Set<String> = value
        if (!viewModel._autoReindexEnabled.value) return
        viewModel.pendingMutex.withLock {
            viewModel.pendingPaths.addAll(paths)
            viewModel._autoReindexPending.value = viewModel.pendingPaths.size
        }
        // Cancelling first means each new batch restarts the flush wait instead of starting a
        // second job.
        viewModel.autoReindexJob?.cancel()
        viewModel.autoReindexJob = viewModel.viewModelScope.launch { viewModel.debounceAndFlush(); }
    }
}
