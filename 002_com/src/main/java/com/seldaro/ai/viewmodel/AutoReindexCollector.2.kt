/*
 * Keeps the file watcher's roots in line with the indexed-directory list it collects. When
 * auto-reindex is off, it stops the watcher once and clears currentRoots; otherwise it restarts
 * the watcher only when the set of root paths has changed.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class AutoReindexCollector(
    private val viewModel: AppViewModel,
    private val launchScope: CoroutineScope
) : FlowCollector<List<IndexedDirectory>> {
    override suspend fun emit(dirs: List<IndexedDirectory>) {
        if (!viewModel._autoReindexEnabled.value) {
            if (viewModel.currentRoots.isNotEmpty()) {
                launchScope.runCatching { viewModel.fileWatcher.stop() }
                viewModel.currentRoots = emptySet()
            }
            return
        }
        // Comparing sets means a reordered or duplicated path list does not restart the watcher;
        // for example, [a, b, a] matches the current roots {a, b}.
        val newRoots = dirs.map { it.path }.toSet()
        if (newRoots != viewModel.currentRoots) {
            viewModel.fileWatcher.stop()
            viewModel.fileWatcher.start(newRoots)
            viewModel.currentRoots = newRoots
        }
    }
}
