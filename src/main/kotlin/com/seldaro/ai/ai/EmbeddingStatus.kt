/*
 * Snapshot the registry publishes: chosen provider, whether one is available, and chunk counts.
 */
package com.seldaro.ai.ai

data class EmbeddingStatus(
    val providerId: String? = null,
    val available: Boolean = false,
    val embeddedChunks: Long = 0,
    val pendingChunks: Long = 0,
)
