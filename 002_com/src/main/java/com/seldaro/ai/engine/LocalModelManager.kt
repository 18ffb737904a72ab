package com.seldaro.ai.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Manages the on-device model catalog.
 */
interface LocalModelManager {

    /** True when on-device inference is available on this platform. */
    fun isSupported(): Boolean

    /**
     * Weight formats this platform can handle. Defaults to GGUF, ONNX and
     * safetensors.
     */
    fun getSupportedWeightFormats(): Set<WeightFormat> =
        setOf(WeightFormat.GGUF, WeightFormat.ONNX, WeightFormat.SAFETENSORS)

    /** Models that can be downloaded. */
    suspend fun availableModels(): List<ModelEntry>

    /** All models present on the device. */
    suspend fun installedModels(): List<LocalModelInfo>

    /**
     * Download [modelId], reporting progress as [ModelDownloadState]s.
     */
    fun download(modelId: String): Flow<ModelDownloadState>

    /**
     * Install a model described by [request].
     *
     * By default install is not supported and a single `Unsupported` error
     * is emitted.
     */
    fun install(request: ModelInstallRequest): Flow<ModelDownloadState> = flowOf(
        ModelDownloadState.Error(
            "Model install is not supported on this platform.",
            DownloadFailure.Unsupported,
        ),
    )

    /** Remove an installed model. */
    suspend fun remove(modelId: String)
}
