/*
 * Reports local inference as unavailable: there are no weight formats, every listing is empty and
 * remove does nothing. Download emits one Error state and then completes.
 */
package com.seldaro.ai.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class NoopLocalModelManager : LocalModelManager {
    override val isSupported = false
    override val supportedWeightFormats: Set<WeightFormat> = emptySet()

    override suspend fun availableModels(): List<ModelEntry> = emptyList()

    override suspend fun installedModels(): List<LocalModelInfo> = emptyList()

    override fun download(modelId: String): Flow<ModelDownloadState> =
        flowOf(ModelDownloadState.Error("Local model inference is not supported on this platform."))

    override suspend fun remove(modelId: String) = Unit
}
