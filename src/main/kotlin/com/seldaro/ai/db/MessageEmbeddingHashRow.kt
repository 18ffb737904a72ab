/*
 * Links a message id to a content hash and model, all non-null strings.
 */
package com.seldaro.ai.db

data class MessageEmbeddingHashRow(
  public val messageId: String,
  public val contentHash: String,
  public val model: String,
)
