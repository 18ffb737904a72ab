/*
 * Signs in with an email one-time code in three steps. It picks the email, has the shared OTP
 * client send a code, then verifies the code typed back and turns the returned session into
 * LoginTokens. Every missing input or failed call becomes a LoginFailure with a code and, mostly,
 * a hint.
 */
package com.seldaro.ai.cli

import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest

/**
 * `auth login`: signs in through the SDK's one-time-code flow. The account email comes from
 * `--email` or the console; the code sent to it is read from the console.
 *
 * @throws LoginFailure when no email or code can be read, or the sign-in service refuses them.
 */
internal suspend fun browserLogin(ctx: CliContext, email: String?): LoginTokens {
    // A blank --email is treated like no --email and falls back to the console prompt.
    val account = email?.takeIf { it.isNotBlank() }
        ?: prompt(ctx, "Account email: ")
        ?: throw LoginFailure("bad_usage", "No account email to sign in with.", "Pass --email <addr>.")
    val otp = OtpNetwork.shared()
    // A failed send aborts before the user is asked for a code.
    otp.sendEmailOtpAsync(account).getOrElse {
        throw LoginFailure("login_failed", "Could not send a sign-in code to $account: ${it.message}")
    }
    val code = prompt(ctx, "Sign-in code sent to $account: ")
        ?: throw LoginFailure("login_failed", "No sign-in code was entered.", "Run `seldaro auth login` from a terminal.")
    // Every CLI login sends the same fixed device id and platform with the purpose "login".
    val session = otp.verifyEmailOtpAsync(
        VerifyOtpEmailRequest(email = account, otp = code, purpose = "login", deviceId = "seldaro-cli", platform = "cli"),
    ).getOrElse { throw LoginFailure("login_failed", it.message ?: "The sign-in code was refused.", "Run `seldaro auth login` again for a new code.") }
    return LoginTokens(session.accessToken, session.refreshToken, session.expiresAt)
}

/**
 * The question goes out through ctx.progress. readlnOrNull gives null at end of input, so a closed
 * console and an empty line both count as no answer.
 */
private fun prompt(ctx: CliContext, text: String): String? {
    ctx.progress(text)
    return readlnOrNull()?.trim()?.takeIf { it.isNotEmpty() }
}
