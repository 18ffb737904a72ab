package com.seldaro.ai.server

import com.seldaro.ai.ai.AIProvider

/**
 * Probe a provider's availability without throwing.
 */
private suspend fun probeProvider(provider: AIProvider): Boolean? = try {
    provider.isAvailable()
} catch (_: Exception) {
    // Null means the check threw, which differs from false, a reported unavailability.
    null
}
