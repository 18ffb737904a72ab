package com.seldaro.ai.commerce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Result of provisioning an agent API key and its policy. */
@Serializable
data class ProvisionResult(
    @SerialName("agentApiKey")
    val agentApiKey: String = "",       // agent API key (empty by default)
    @SerialName("keyFingerprint")
    val keyFingerprint: String = "",    // fingerprint of the key
    @SerialName("scopesGranted")
    val scopesGranted: List<String> = emptyList(),
    @SerialName("policyCreated")
    val policyCreated: Boolean = false,
    @SerialName("policyEnabled")
    val policyEnabled: Boolean = false,
    @SerialName("suggestedTrigger")
    val suggestedTrigger: SuggestedTrigger? = null,
)
