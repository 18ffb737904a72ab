/*
 * Serializable wrapper for status, message and invoice summaries; an absent payload decodes as an
 * empty list.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

@Serializable
internal data class InvoiceListEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<InvoiceSummary> = emptyList(),
)
