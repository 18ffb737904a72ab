/*
 * A closed set of provider failures, thrown as exceptions and matched exhaustively in a when.
 */
package com.seldaro.ai.ai

sealed class ProviderError : Exception() {
    data object MissingApiKey : ProviderError()
    data class AuthError(override val message: String) : ProviderError()
    data class RateLimitError(override val message: String = "Rate limit exceeded") : ProviderError()
    data class NetworkError(override val message: String = "Network error") : ProviderError()
    /**
     * This case does not override message, so message stays null and only statusCode and body
     * carry the detail.
     */
    data class BadResponse(val statusCode: Int, val body: String = "") : ProviderError()
    data class ContentPolicyError(override val message: String) : ProviderError()
    data object InvalidResponseFormat : ProviderError()
    data object NotAvailable : ProviderError()
}
