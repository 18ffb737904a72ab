package com.seldaro.ai.llama

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/**
 * [LlamaEngine] for platforms that don't have an embedded llama.cpp runner.
 * Reports [isSupported] = false and a human-readable [lastError]; [load] and
 * [generate] throw so callers can tell the user to pick a different provider.
 */
class NoopLlamaEngine : LlamaEngine {
    override val isSupported: Boolean = false
    /**
     * Nothing in this class ever sets these flows, so they keep their initial values.
     */
    override val isLoaded: StateFlow<Boolean> = MutableStateFlow(false)
    override val loadedModelId: StateFlow<String?> = MutableStateFlow(null)
    override val lastError: StateFlow<String?> =
        MutableStateFlow("Embedded llama.cpp isn't built for this platform yet.")

    /**
     * Throws on every call, leaving isLoaded false.
     */
    override suspend fun load(modelId: String, modelFilePath: String, config: LlamaConfig) {
        throw UnsupportedOperationException(
            "Embedded llama.cpp isn't supported on this platform — pick a different provider.",
        )
    }

    /**
     * The throw sits inside the cold flow builder, so calling generate returns normally and the
     * exception surfaces only when the flow is collected.
     */
    override fun generate(prompt: String, params: GenerationParams): Flow<LlamaToken> = flow {
        throw UnsupportedOperationException("Narrator: noop engine on this platform")
    }

    override suspend fun unload() {
        // already unloaded — nothing to do
    }
}
