/*
 * Pairs a chunk id with its content hash and model name.
 */
package com.seldaro.ai.db

public data class GetEmbeddingHashes(
  public val chunkId: Long,
  public val contentHash: String,
  public val model: String,
)
