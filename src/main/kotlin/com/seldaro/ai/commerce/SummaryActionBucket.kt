package com.seldaro.ai.commerce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A per-action bucket (amounts in minor units). */
@Serializable
data class SummaryActionBucket(
    @SerialName("action") val action: String = "",
    @SerialName("count") val count: Long = 0,
    @SerialName("amountMinor") val amountMinor: Long = 0,
)
