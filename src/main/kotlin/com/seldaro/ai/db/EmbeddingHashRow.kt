/*
 * Holds a chunk id together with a content hash string and a model name.
 */
package com.seldaro.ai.db

data class EmbeddingHashRow (
    val chunkId: Long,
    val contentHash: String,
    val model: String
)
