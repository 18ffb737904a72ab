package com.seldaro.ai.agent

/**
 * A tool provider's identity. The [providerId] identifies the provider;
 * [displayName] is the human label shown for it.
 */
data class ToolProviderIdentity(
    val providerId: String,
    val displayName: String,
    val tier: ToolTrustTier,
    val origin: ProviderOrigin,
    /**
     * Fingerprint of the provider's tool surface; empty when none is set.
     */
    val surfaceFingerprint: String = "",
)
