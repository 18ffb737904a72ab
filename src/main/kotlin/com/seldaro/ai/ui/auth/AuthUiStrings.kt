/*
 * Holds the user-visible text for an email sign-in flow with a one-time code: the email entry
 * step, the code entry step with resend and edit options, the terms links and the error messages.
 */
package com.seldaro.ai.ui.auth

/**
 * Every field has a default, so the no-argument constructor gives the full English set, and named
 * arguments or copy() can replace single strings. If passed to String.format, otpSubtitleTemplate
 * needs one argument for %s, and resendIn needs one integer for %d, since %d rejects non-integer
 * values.
 */
data class AuthUiStrings(
    val title: String = "Sign in to Lumora Assistant",
    val emailLabel: String = "Email address",
    val emailPlaceholder: String = "you@example.com",
    val sendCode: String = "Send sign-in code",
    val otpTitle: String = "Enter the code",
    val otpSubtitleTemplate: String = "Sent to %s",
    val resend: String = "Resend",
    val resendIn: String = "Resend in %ds",
    val verify: String = "Verify and continue",
    val wrongEmail: String = "Wrong email?",
    val edit: String = "Edit",
    val editEmailCd: String = "Go back and edit your email address",
    val back: String = "Back",
    val termsPrefix: String = "By continuing you agree to our ",
    val terms: String = "Terms",
    val and: String = " and ",
    val privacy: String = "Privacy Policy",
    val errorInvalidEmail: String = "Enter a valid email address.",
    val errorSendFailed: String = "Couldn't send the code right now. Please try again.",
    val errorInvalidOtp: String = "That code didn't work. Try again or send a new one.",
    val errorSessionNotSaved: String =
        "Your code was accepted, but this device couldn't save your sign-in. Close and reopen Lumora Assistant, then sign in again."
)
