package com.seldaro.ai.engine

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Removes the install directory of [modelId] under the downloader's model directory. */
internal class ModelDownloaderRemoveInstall(
    private val downloader: ModelDownloader,
    private val modelId: String,
) : suspend (CoroutineScope) -> InstallDirRemoval {
    /**
     * Reads the clock on each call, so every removal gets a fresh timestamp.
     */
    override suspend fun invoke(scope: CoroutineScope): InstallDirRemoval =
        removeInstallDirectory(File(downloader.modelDirectory), modelId, System.currentTimeMillis())
}
