package com.seldaro.ai.ui.auth

/**
 * Stable Compose `testTag` constants for the interactive elements on the
 * email-OTP auth screen.
 */
object AiAuthTags {
    /**
     * Changing any value breaks every lookup written against the old string.
     */
    const val EMAIL_FIELD = "ai.auth.email.field"
    const val EMAIL_SUBMIT = "ai.auth.email.submit"
    const val OTP_FIELD = "ai.auth.otp.field"
    const val OTP_SUBMIT = "ai.auth.otp.submit"
}
