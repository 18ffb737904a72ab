/*
 * Serializable embeddings result: vectors of doubles, the model name, and optional usage counts.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class EngineEmbeddingsResponse(
    val embeddings: List<List<Double>>,
    val model: String,
    val usage: EngineEmbeddingsUsage? = null
)
