/*
 * Same three fields as MessageEmbeddingHashRow, with data-class equality over all of them.
 */
package com.seldaro.ai.db

data class MessageEmbeddingHashes(
  public val messageId: String,
  public val contentHash: String,
  public val model: String,
)
