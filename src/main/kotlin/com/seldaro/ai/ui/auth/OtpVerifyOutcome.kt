package com.seldaro.ai.ui.auth

// Outcome of the OTP screen's verify action: either a signed-in session or a
// failure message for the caller to show.
sealed interface OtpVerifyOutcome {

    /** Signed in with [session]. */
    data class SignedIn(val session: AuthSession) : OtpVerifyOutcome

    /** The verify attempt failed; [message] describes why. */
    data class Failed(val message: String) : OtpVerifyOutcome
}
