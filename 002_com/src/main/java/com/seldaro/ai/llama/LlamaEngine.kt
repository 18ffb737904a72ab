package com.seldaro.ai.llama

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The native llama.cpp boundary: loads a local model and streams generated tokens from it.
 */
interface LlamaEngine {
    /** Whether this build/device can run native inference at all. */
    fun isSupported(): Boolean

    /**
     * Whether [load] takes an on-disk GGUF file ([modelFilePath]) rather than a registry id.
     */
    val requiresLocalFile: Boolean get() = true

    /**
     * True while a model is loaded and ready to generate. [loadedModelId] names that model.
     */
    val isLoaded: StateFlow<Boolean>
    val loadedModelId: StateFlow<String?>

    /** Last load/generate error, or null when there isn't one. */
    val lastError: StateFlow<String?>

    /** Load a local [modelFilePath] (GGUF) under [modelId]. */
    suspend fun load(
        modelId: String,
        modelFilePath: String,
        config: LlamaConfig = LlamaConfig(),
    )

    /**
     * Any failure during generation is reported through [lastError], as its doc states.
     */
    fun generate(prompt: String, params: GenerationParams = GenerationParams()): Flow<LlamaToken>

    /**
     * Suspends like [load]. Afterwards [isLoaded] should read false.
     */
    suspend fun unload()
}
