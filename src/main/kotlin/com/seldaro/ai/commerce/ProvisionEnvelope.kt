package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/** `{ "payload": <ProvisionResult | null> }` envelope of the provision endpoint. */
@Serializable
internal data class ProvisionEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: ProvisionResult? = null,
)
