/*
 * Contract for a backend that turns a list of texts into float vectors.
 */
package com.seldaro.ai.ai

interface EmbeddingProvider {
    val id: String
    val dims: Int
    val model: String
    suspend fun isAvailable(): Boolean
    suspend fun embed(texts: List<String>): List<FloatArray>
}
