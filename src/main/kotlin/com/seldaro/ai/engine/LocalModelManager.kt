package com.seldaro.ai.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * An implementation that does not override install reports it as unsupported through the flow
 * instead of throwing.
 */
interface LocalModelManager {
    val isSupported: Boolean

    /**
     * Weight-file formats this build can install or resolve.
     *
     * Defaults to GGUF, ONNX and safetensors.
     */
    val supportedWeightFormats: Set<WeightFormat> get() = setOf(WeightFormat.GGUF, WeightFormat.ONNX, WeightFormat.SAFETENSORS)

    suspend fun availableModels(): List<ModelEntry>

    suspend fun installedModels(): List<LocalModelInfo>

    /**
     * Installs a model described by [request]. By default emits a single
     * unsupported-platform error.
     */
    fun install(request: ModelInstallRequest): Flow<ModelDownloadState> =
        flowOf(
            ModelDownloadState.Error(
                "Model install is not supported on this platform.",
                DownloadFailure.Unsupported,
            ),
        )

    /**
     * Unlike install, this has no default, so each implementation must supply it.
     */
    fun download(modelId: String): Flow<ModelDownloadState>

    suspend fun remove(modelId: String)
}
