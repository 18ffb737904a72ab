/*
 * Data holder for a pending refund; as a data class it gets value equality and copy.
 */
package com.seldaro.ai.commerce

data class PendingRefundCandidate(
    val returnId: String,
    val orderId: String,
    val status: String,
    val amountMinor: Long,
)
