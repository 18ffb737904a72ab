/*
 * Copies each catch-up progress update into the view model's status text and current-file state,
 * replacing the previous values.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.indexer.IndexProgress

internal class CatchUpProgressCollector(private val viewModel: AppViewModel) {
    suspend operator fun invoke(progress: IndexProgress) {
        viewModel._indexStatus.value = "Catching up: ${progress.currentFile}"
        viewModel._indexingCurrentFile.value = progress.currentFile
    }
}
