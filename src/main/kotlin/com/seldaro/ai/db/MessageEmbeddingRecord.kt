/*
 * The same embedding-and-message fields as the list row, but equality and hashing look only at
 * messageId.
 */
package com.seldaro.ai.db

data class MessageEmbeddingRecord(
  public val messageId: String,
  public val model: String,
  public val dims: Long,
  public val vector: ByteArray,
  public val conversationId: String,
  public val seq: Long,
  public val turnId: String,
  public val role: String,
  public val content: String,
) {
  // Records are identified by their message id alone.
  override fun equals(other: Any?): Boolean = other is MessageEmbeddingRecord &&
      other.messageId == messageId

  /**
   * Hashing only messageId keeps hashCode consistent with equals, so a set keeps one record per
   * message even if vectors differ.
   */
  override fun hashCode(): Int = messageId.hashCode()

  /**
   * contentToString prints the vector's bytes instead of the array's identity.
   */
  override fun toString(): String =
      "MessageEmbeddingRecord(messageId=$messageId, model=$model, dims=$dims, vector=${vector.contentToString()}, conversationId=$conversationId, seq=$seq, turnId=$turnId, role=$role, content=$content)"
}
