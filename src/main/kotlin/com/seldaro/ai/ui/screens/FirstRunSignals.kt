package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.CredentialStorage
import org.koin.mp.KoinPlatformTools

/**
 * Credential storage keys under which provider API keys are saved.
 */
internal val PROVIDER_API_KEY_KEYS = listOf(
    "claude_api_key",
    "openai_api_key",
    "gemini_api_key",
    "deepseek_api_key",
    "groq_api_key",
    "mistral_api_key",
)

/**
 * Blank values count as absent, so a key saved as whitespace does not count as configured.
 */
internal fun CredentialStorage.hasAnyProviderKey(): Boolean =
    PROVIDER_API_KEY_KEYS.any { !get(it).isNullOrBlank() }

internal fun CredentialStorage.hasConfiguredOllama(): Boolean =
    !get("ollama_base_url").isNullOrBlank()

/**
 * Returns the Koin-resolved [T] if bound, or null if resolution fails.
 */
inline fun <reified T : Any> optionalKoinOrNull(): T? =
    try {
        // Any Throwable, including an unbound type or an unstarted Koin context, yields null.
        KoinPlatformTools.defaultContext().get().get<T>()
    } catch (_: Throwable) {
        null
    }
