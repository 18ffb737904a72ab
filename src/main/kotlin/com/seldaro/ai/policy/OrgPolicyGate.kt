package com.seldaro.ai.policy

import com.seldaro.core.feature.aigateway.model.AiOrgPolicy

/**
 * Enforces an org-published [AiOrgPolicy] on the local agent, so a provider or model the
 * policy forbids is refused locally with a clear reason.
 *
 * **Local-only mode** ([AiOrgPolicy.localOnlyMode]): a provider is allowed only when it
 * requires no API key and is a local backend ([LOCAL_INFERENCE_PROVIDER_IDS]).
 *
 * **Provider allowlist** ([AiOrgPolicy.providerAllowlist]): a list pins which providers may
 * be used; a null list means unrestricted, an empty list permits none.
 *
 * Pure and stateless. A null policy permits everything.
 */
object OrgPolicyGate {

    /** Provider IDs that name a local backend. */
    val LOCAL_INFERENCE_PROVIDER_IDS: Set<String> = setOf("seldaro-local", "ollama", "local-ml")

    /**
     * Whether [providerId] is permitted under [providerAllowlist] (null == unrestricted)
     * and [localOnly] mode. A provider with [requiresApiKey] set is refused in local-only mode.
     */
    fun permitsProvider(
        providerAllowlist: List<String>?,
        localOnly: Boolean,
        providerId: String,
        requiresApiKey: Boolean,
    ): Boolean {
        // Local-only is checked before the allowlist, so listing a remote or key-requiring
        // provider cannot re-admit it while local-only mode is on.
        if (localOnly && (requiresApiKey || providerId !in LOCAL_INFERENCE_PROVIDER_IDS)) return false
        // A null allowlist means unrestricted; an empty list is not null and falls through to
        // refuse every provider.
        if (providerAllowlist == null) return true
        return providerId in providerAllowlist
    }

    /** Convenience over an [AiOrgPolicy] envelope (or null == unrestricted). */
    fun permitsProvider(policy: AiOrgPolicy?, providerId: String, requiresApiKey: Boolean): Boolean =
        policy == null || permitsProvider(policy.providerAllowlist, policy.localOnlyMode, providerId, requiresApiKey)

    /** Human-readable reason a provider is blocked, or null when permitted. */
    fun denialReason(policy: AiOrgPolicy?, providerId: String, requiresApiKey: Boolean): String? {
        // A null policy yields no reason, matching permitsProvider treating null as unrestricted.
        if (policy == null) return null
        return denialReason(policy.providerAllowlist, policy.localOnlyMode, providerId, requiresApiKey)
    }

    /** Field-level denial reason, for callers that hold the policy fields. */
    fun denialReason(
        providerAllowlist: List<String>?,
        localOnly: Boolean,
        providerId: String,
        requiresApiKey: Boolean,
    ): String? {
        // Reusing permitsProvider keeps this reason and the boolean check in agreement about what
        // is refused.
        if (permitsProvider(providerAllowlist, localOnly, providerId, requiresApiKey)) return null
        if (localOnly && (requiresApiKey || providerId !in LOCAL_INFERENCE_PROVIDER_IDS)) {
            return "Your organisation's AI policy is set to local-only, and '$providerId' routes off this " +
                "machine. Switch to a local provider (${LOCAL_INFERENCE_PROVIDER_IDS.joinToString(", ")}) or ask " +
                "an admin to lift local-only mode."
        }
        // Reached only with a non-null allowlist, so an empty list is what prints "none";
        // ["ollama", "x"] prints "ollama, x".
        val allowed = providerAllowlist?.joinToString(", ").orEmpty().ifEmpty { "none" }
        return "Your organisation's AI policy does not allow the provider '$providerId'. Allowed: $allowed."
    }

    /**
     * Human-readable reason a model id is not allowed, or null when permitted
     * (null allowlist == unrestricted).
     */
    fun modelDenialReason(modelAllowlist: List<String>?, model: String): String? {
        // An empty model allowlist refuses every model, while null permits all.
        if (modelAllowlist == null || model in modelAllowlist) return null
        val allowed = modelAllowlist.joinToString(", ").ifEmpty { "none" }
        return "Model '$model' is not permitted by your organisation's AI policy. Allowed models: $allowed."
    }
}
