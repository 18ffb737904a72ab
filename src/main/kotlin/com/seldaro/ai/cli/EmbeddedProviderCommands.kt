/*
 * Implements two CLI commands that report on AI providers as JSON, both resolving the provider
 * registry from the root scope. The listing probes each provider's availability under a short
 * timeout and marks the current one. The test command finds one provider by identifier, loads its
 * saved key from credential storage when it needs one, and runs vendor validation under a longer
 * timeout. Exceptions and timeouts from probes and validation become result values, while an
 * unknown provider or a missing key is thrown as CliFailure.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.seldaro.ai.cli

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ValidationResult
import com.seldaro.ai.platform.CredentialStorage
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Bounded per-provider availability probe, so the listing never hangs on one provider.
 */
private const val PROVIDER_PROBE_TIMEOUT_MS = 1_500L

/** Upper bound for a single `validateApiKey` check. */
private const val PROVIDER_VALIDATE_TIMEOUT_MS = 12_000L

/** `providerList` — configured providers + availability + which is current. */
suspend fun EmbeddedCommandScope.providerList(): JsonElement {
    val registry: AIProviderRegistry = graph.scopeRegistry.rootScope.get()
    val current = registry.currentProvider.value?.identifier
    // Probes run one after another, so the listing can take up to 1.5 s per provider in the worst
    // case.
    val availabilities = registry.providers.map { it to availability(it) }
    return buildJsonObject {
        putJsonArray("providers") {
            availabilities.forEach { (provider, available) ->
                addJsonObject {
                    put("id", provider.identifier)
                    put("name", provider.name)
                    // When no provider is current, current is null and every entry reports false.
                    put("current", provider.identifier == current)
                    put("needsKey", provider.requiresApiKey)
                    // null = the probe failed or gave no answer within the probe budget.
                    put("available", jsonOf(available))
                }
            }
        }
    }
}

private suspend fun availability(provider: AIProvider): Boolean? =
    withTimeoutOrNull(PROVIDER_PROBE_TIMEOUT_MS) {
        // A thrown probe and a timed-out probe both give null, so the listing shows "unknown"
        // rather than false.
        runCatching { provider.isAvailable() }.getOrNull()
    }

/**
 * Per-vendor validity probe — checks the saved key through the provider's
 * `validateApiKey`. The key never appears in the result.
 */
suspend fun EmbeddedCommandScope.providerTest(): JsonElement {
    val providerId = arg(0, "providerId")
    val registry: AIProviderRegistry = graph.scopeRegistry.rootScope.get()
    // Matching ignores case, so "Claude" finds "claude"; the first match in registry order wins.
    val provider = registry.providers.firstOrNull { it.identifier.equals(providerId, ignoreCase = true) }
        ?: throw CliFailure(
            CliError(
                "bad_usage",
                "Unknown provider '$providerId'.",
                "Known: ${registry.providers.joinToString(", ") { it.identifier }}",
            ),
        )
    // Providers without a key get an empty string, so they skip the missing-key check and are
    // validated with "".
    val storedKey = if (provider.requiresApiKey) credentialFor(provider.identifier) else ""
    // Null, from absent storage or no saved entry, and blank keys both count as missing.
    if (provider.requiresApiKey && storedKey.isNullOrBlank()) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "No API key is stored for '${provider.identifier}', so there is nothing to test.",
                "Add one in the desktop app under Settings → Providers " +
                    "(it is stored encrypted at ~/.example-ai/credentials.p12).",
            ),
        )
    }
    progress("[provider] validating ${provider.identifier} against the vendor…")
    val outcome = withTimeoutOrNull(PROVIDER_VALIDATE_TIMEOUT_MS) {
        // A thrown check is reported as a transient failure, as is a timeout, whose reason reads
        // "no answer within 12s" (12_000 / 1_000).
        runCatching { provider.validateApiKey(storedKey.orEmpty()) }
            .getOrElse { ValidationResult.Failure(it.message ?: "the check threw", isTransient = true) }
    } ?: ValidationResult.Failure("no answer within ${PROVIDER_VALIDATE_TIMEOUT_MS / 1_000}s", isTransient = true)

    return buildJsonObject {
        put("provider", provider.identifier)
        put("needsKey", provider.requiresApiKey)
        // For providers without a key this is false, because storedKey is "".
        put("keyPresent", !storedKey.isNullOrBlank())
        when (outcome) {
            is ValidationResult.Success -> {
                progress("[provider] ${provider.identifier}: credentials accepted")
                put("valid", true)
                // Success never reports transient and always has a null reason, so callers can
                // branch on valid alone.
                put("transient", false)
                put("reason", jsonOf(null))
            }
            is ValidationResult.Failure -> {
                progress("[provider] ${provider.identifier}: ${outcome.reason}")
                put("valid", false)
                put("transient", outcome.isTransient)
                put("reason", outcome.reason)
            }
        }
    }
}

/**
 * Reads the saved key for [identifier] under the provider's `<vendor>_api_key` name,
 * or null when no credential storage is registered.
 */
private fun EmbeddedCommandScope.credentialFor(identifier: String): String? {
    // Matches the lowercased identifier, so any casing gives the same name. Identifiers not listed
    // follow the same pattern, e.g. "Foo" becomes "foo_api_key".
    val key = when (identifier.lowercase()) {
        "claude" -> "claude_api_key"
        "gemini" -> "gemini_api_key"
        "openai" -> "openai_api_key"
        "groq" -> "groq_api_key"
        "deepseek" -> "deepseek_api_key"
        "mistral" -> "mistral_api_key"
        else -> "${identifier.lowercase()}_api_key"
    }
    // A null here makes providerTest report that no key is stored, rather than failing on lookup.
    return graph.scopeRegistry.rootScope.getOrNull<CredentialStorage>()?.get(key)
}
