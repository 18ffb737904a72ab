/*
 * Runs the send step of the one-time-code sign-in. sendCode trims and checks the address, marks
 * the flow busy and sends the code in a coroutine on the given scope. fail writes an error into
 * the shared error state and passes it to the caller. The Compose states passed in are owned by
 * the auth screen, so every write here shows there at once.
 */
package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState
import com.seldaro.ai.ui.workspace.isValidEmail
import com.seldaro.auth.features.otp.network.OtpNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows [message] on the auth screen and reports it to [onError]. */
internal fun fail(onError: (String) -> Unit, errorMessage: MutableState<String>, message: String) {
    errorMessage.value = message
    onError(message)
}

/**
 * Sends a one-time sign-in code to [email]. On success the flow moves to the code step and the
 * resend cooldown starts; a malformed address or a failed send shows the matching error instead.
 */
internal fun sendCode(
    scope: CoroutineScope,
    isWorking: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    config: AuthUiConfig,
    s: AuthUiStrings,
    resendIn: MutableState<Int>,
    step: MutableState<AuthStep>,
    onError: (String) -> Unit,
    email: String,
) {
    // Drops repeat calls while a send is still running, so only one request is ever in flight.
    if (isWorking.value) return
    val address = email.trim()
    if (!isValidEmail(address)) {
        fail(onError, errorMessage, s.errorInvalidEmail)
        return
    }
    // Clears any earlier error before the request starts, so a stale message does not sit beside
    // the busy state.
    errorMessage.value = ""
    isWorking.value = true
    scope.launch {
        val sent = OtpNetwork.shared().sendEmailOtpAsync(address)
        // Reset before branching, so the busy flag clears on success and on failure alike.
        isWorking.value = false
        if (sent.isSuccess) {
            step.value = AuthStep.EnterOtp
            resendIn.value = config.resendCooldownSeconds
        } else {
            fail(onError, errorMessage, s.errorSendFailed)
        }
    }
}
