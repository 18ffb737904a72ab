package com.seldaro.ai.ui.auth

/**
 * Configuration for the auth UI; [termsUrl] and [privacyUrl] must not be blank.
 */
data class AuthUiConfig(
    val appId: String,
    val termsUrl: String,
    val privacyUrl: String,
    val tagline: String? = null,
    val otpLength: Int = 6,
    val resendCooldownSeconds: Int = 60,
    val strings: AuthUiStrings = AuthUiStrings(),
) {
    /**
     * Runs on every construction, including copy(), so a blank URL throws IllegalArgumentException
     * before any instance exists.
     */
    init {
        require(termsUrl.isNotBlank()) { "AuthUiConfig.termsUrl must not be blank" }
        require(privacyUrl.isNotBlank()) { "AuthUiConfig.privacyUrl must not be blank" }
    }
}
