/*
 * Delegates straight to the provider's own isAvailable, adding no timeout or caching.
 */
package com.seldaro.ai.ai

/** Availability probe the local API runs (under its own time cap) for each provider it lists. */
object ProviderAvailability {
    suspend fun isAvailable(provider: AIProvider): Boolean = provider.isAvailable()
}
