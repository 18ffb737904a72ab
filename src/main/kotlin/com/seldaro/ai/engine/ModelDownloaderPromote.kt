/*
 * Wraps a model promotion as a no-argument suspend function that callers can invoke directly.
 */
package com.seldaro.ai.engine

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ModelDownloaderPromote(
    private val modelDir: File,
    private val downloader: ModelDownloader,
    private val modelId: String,
    private val extractDir: File,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The blocking directory moves run on the IO dispatcher, and any exception from the action
        // propagates to the caller.
        withContext(Dispatchers.IO, ModelDownloaderPromoteAction(modelDir, downloader, modelId, extractDir))
    }
}
