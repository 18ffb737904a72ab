/*
 * Holds one invoice as a flat serializable record, with every value a string except the numeric
 * amount.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

/**
 * Each default lets kotlinx decoding accept input that omits that field, filling empty strings or
 * zero.
 */
@Serializable
data class InvoiceSummary(
    val id: String = "",
    val invoiceNumber: String = "",
    val amount: Double = 0.0,
    val currencyCode: String = "",
    val status: String = "",
    val periodStart: String = "",
    val periodEnd: String = "",
    val paidAt: String = "",
    val createdAt: String = "",
)
