/*
 * Builds a verification request from the email and code states and sends it through the shared OTP
 * client.
 */
package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse

// Verifies the entered email OTP; a failed call yields null.
internal suspend fun verifyOutcome(emailDelegate: MutableState<String>, otpDelegate: MutableState<String>): VerifyOtpResponse? {
    val network = OtpNetwork.shared()
    // Both inputs are trimmed, so spaces around the email or code are not sent.
    val request = VerifyOtpEmailRequest(
        emailDelegate.value.trim(),
        otpDelegate.value.trim(),
        "LOGIN",
        AuthHandler.shared().deviceId,
        "web",
    )
    return network.verifyEmailOtpAsync(request).getOrNull()
}
