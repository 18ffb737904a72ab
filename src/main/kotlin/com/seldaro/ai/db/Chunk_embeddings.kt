/*
 * Holds one chunk's embedding bytes, model, dimension count and content hash.
 */
package com.seldaro.ai.db

data class Chunk_embeddings(val chunkId: Long, val model: String, val dims: Long, val vector: ByteArray, val contentHash: String, val updatedAt: Long)
