package com.seldaro.ai.viewmodel

import com.seldaro.ai.indexer.IndexProgress

/** Map an engine [IndexProgress] onto the indexing UI state flows. */
internal fun AppViewModel.applyIndexProgress(progress: IndexProgress) {
    // The status text and the current-file field both show the same file name.
    _indexStatus.value = progress.currentFile
    _indexingCurrentFile.value = progress.currentFile
    _indexingFilesProcessed.value = progress.processedFiles
    _indexingFilesTotal.value = progress.totalFiles
}
