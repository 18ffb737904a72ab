package com.seldaro.ai.ai

import com.seldaro.ai.engine.EngineClient

/**
 * Embedding provider that delegates to the engine server.
 *
 * The model is discovered dynamically from the engine health response — the first entry in
 * the loaded models list is used as the embedding model. No hardcoded model name is required.
 *
 * id=engine, model=engine/<discovered_model>, dims=384 (best-effort hint, not authoritative).
 *
 * Failure modes are surfaced deliberately — this provider never silently swaps models.
 */
class EngineEmbeddingProvider(
    private val engineClient: EngineClient,
) : EmbeddingProvider {

    override val id = "engine"
    /**
     * Reads "engine/unloaded" until a model is resolved.
     */
    override val model: String get() = "engine/${activeModelId ?: "unloaded"}"
    override val dims = ENGINE_DEFAULT_DIMS

    private var activeModelId: String? = null

    private companion object {
        const val ENGINE_DEFAULT_DIMS = 384
    }

    /**
     * Resolve the active embedding model from the engine health response. Returns false if the
     * engine is unreachable or no models are loaded. Never throws.
     *
     * Resolution order: first entry in the loaded models list.
     */
    override suspend fun isAvailable(): Boolean {
        return try {
            val health = engineClient.getHealth()
            activeModelId = health.loadedModels.firstOrNull()
            activeModelId != null
        } catch (_: Exception) {
            // Clearing the id on failure makes a later embed() fail rather than reuse a model
            // resolved by an earlier successful check.
            activeModelId = null
            false
        }
    }

    override suspend fun embed(texts: List<String>): List<FloatArray> {
        // Empty input returns before the model check, so it works even when no model is resolved.
        if (texts.isEmpty()) return emptyList()
        // Throws IllegalStateException until isAvailable() has returned true.
        val models = activeModelId ?: error("Engine embedding model not resolved — isAvailable() must succeed first")
        return engineClient.embed(texts, models)
    }
}
