package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/** One return as the gateway's returns list reports it; [refundAmount] is in major units. */
@Serializable
data class AiReturnSummary(
    val returnId: String = "",
    val orderId: String = "",
    val status: String = "",
    val refundAmount: Double = 0.0,
)
