/*
 * Holds one nullable maximum sequence value, so callers must handle null.
 */
package com.seldaro.ai.db

data class MaxSeqForConversation(
  public val maxSeq: Long?,
)
