/*
 * Result of resolving a profile: Resolved carries backend, tier and optional notes; Refused
 * carries a code and message.
 */
package com.seldaro.ai.training.runtime

sealed interface ProfileResolution {
    data class Resolved(
        val profile: String,
        val backend: String,
        val tier: Int,
        val notes: List<String> = emptyList(),
    ) : ProfileResolution

    data class Refused(
        val code: String,
        val message: String,
    ) : ProfileResolution
}
