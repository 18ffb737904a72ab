package com.seldaro.ai.runtime

/**
 * Optional progress callback for callers who want to render a progress bar.
 */
fun interface FetchProgress {
    /**
     * totalBytes is nullable, so callers must handle a missing total.
     */
    fun onProgress(doneBytes: Long, totalBytes: Long?)
}
