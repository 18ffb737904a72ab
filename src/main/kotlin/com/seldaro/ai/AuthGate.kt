/*
 * Draws a two-step sign-in screen, email form then code form, from state held in remembered
 * mutableStates. The step state picks which form is composed. The send handler gets the same
 * holders (isWorking, errorMessage, resendIn, step) so it can drive them, and the resend countdown
 * effect only ticks resendIn down. verify() runs verifyOutcome in the remembered coroutine scope
 * and writes three token entries to credential storage. Only when all three writes succeed is the
 * session passed to onAuthenticated; every failure goes through report instead.
 */
@file:Suppress("FunctionName")

package com.seldaro.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.auth.AiAuthTags
import com.seldaro.ai.ui.auth.AuthSession
import com.seldaro.ai.ui.auth.AuthStep
import com.seldaro.ai.ui.auth.AuthUiConfig
import com.seldaro.ai.ui.auth.OtpVerifyOutcome
import com.seldaro.ai.ui.auth.reportFailure
import com.seldaro.ai.ui.auth.requestFocusOnStart
import com.seldaro.ai.ui.auth.sendCodeHandler
import com.seldaro.ai.ui.auth.verifyOutcome
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Email sign-in with a one-time code: enter the address, receive a code, enter it. A verified code
 * stores the session in the SDK (the app's auth state follows it) and its tokens in
 * [credentialStorage]; then [onAuthenticated] gets the session.
 */
@Composable
internal fun AuthGate(
    credentialStorage: CredentialStorage,
    config: AuthUiConfig,
    onAuthenticated: (AuthSession) -> Unit,
    onError: (String) -> Unit = {},
) {
    val s = config.strings
    val scope = rememberCoroutineScope()
    // The edit button is the only place in this composable that sets the step back to EnterEmail;
    // the move to EnterOtp is left to the send handler, which receives this holder.
    val step = remember { mutableStateOf(AuthStep.EnterEmail) }
    val email = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val isWorking = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Seconds left before resend is offered; 0 means it is available now, and this composable only
    // counts it down.
    val resendIn = remember { mutableStateOf(0) }
    val focus = remember { FocusRequester() }
    // remember has no keys, so both handlers keep the config, strings and onError of the first
    // composition for the life of this screen.
    val send = remember { sendCodeHandler(scope, isWorking, errorMessage, config, s, resendIn, step, onError) }
    val report = remember { reportFailure(onError, errorMessage) }
    val uriHandler = LocalUriHandler.current

    // Keyed on the step, so each switch between forms asks for focus again; both fields share the
    // one FocusRequester, and only the field on screen has it attached.
    LaunchedEffect(step.value) { requestFocusOnStart(focus) }
    // One-second ticks down to zero; resend is offered again at zero.
    LaunchedEffect(resendIn.value) {
        // Because the effect is keyed on the value, each decrement restarts it: starting at 3 it
        // runs 3→2→1→0 over three seconds, and at 0 the body does nothing, so the ticking stops.
        if (resendIn.value > 0) {
            delay(1_000)
            resendIn.value -= 1
        }
    }

    fun verify() {
        // Drops a second tap while a request is in flight, and any code whose trimmed length is
        // not otpLength; with otpLength 6, "12345" returns without a request.
        if (isWorking.value || otp.value.trim().length != config.otpLength) return
        // Set before the coroutine starts, so a second call arriving before the request finishes
        // is refused by the guard above.
        isWorking.value = true
        errorMessage.value = ""
        scope.launch {
            // A null response is treated as a rejected code and shown as errorInvalidOtp.
            val response = verifyOutcome(email, otp)
            // Cleared before the token writes, so the loading state ends while storage is still
            // being written.
            isWorking.value = false
            val outcome = if (response == null) {
                OtpVerifyOutcome.Failed(s.errorInvalidOtp)
            } else {
                // All three writes share one runCatching, so a throw at any of them yields
                // errorSessionNotSaved and no session; entries written before the throw are not
                // removed.
                runCatching {
                    credentialStorage.set("access_token", response.accessToken)
                    credentialStorage.set("refresh_token", response.refreshToken)
                    credentialStorage.set("user_id", response.user.id)
                }.fold(
                    onSuccess = { OtpVerifyOutcome.SignedIn(AuthSession(response.user.id, response.accessToken, response.refreshToken)) },
                    onFailure = { OtpVerifyOutcome.Failed(s.errorSessionNotSaved) },
                )
            }
            when (outcome) {
                is OtpVerifyOutcome.SignedIn -> onAuthenticated(outcome.session)
                is OtpVerifyOutcome.Failed -> report(outcome.message)
            }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            SeldaroLogoMark(size = 40.dp)
            // Only one form is composed at a time, which keeps the single focus requester on
            // exactly one field.
            when (step.value) {
                AuthStep.EnterEmail -> {
                    Text(s.title, style = AiTheme.type.display, color = AiTheme.colors.textPrimary)
                    config.tagline?.let { Text(it, style = AiTheme.type.body, color = AiTheme.colors.textSecondary) }
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = { Text(s.emailLabel) },
                        placeholder = { Text(s.emailPlaceholder) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag(AiAuthTags.EMAIL_FIELD),
                    )
                    // The raw field text is passed; the code form's subtitle shows the same
                    // address trimmed.
                    PrimaryButton(
                        text = s.sendCode,
                        onClick = { send(email.value) },
                        loading = isWorking.value,
                        modifier = Modifier.fillMaxWidth().testTag(AiAuthTags.EMAIL_SUBMIT),
                    )
                }
                AuthStep.EnterOtp -> {
                    Text(s.otpTitle, style = AiTheme.type.display, color = AiTheme.colors.textPrimary)
                    Text(s.otpSubtitleTemplate.format(email.value.trim()), style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                    // Keeps only digits and caps the length: with otpLength 6, pasting "12-34 56
                    // 78" leaves "123456".
                    OutlinedTextField(
                        value = otp.value,
                        onValueChange = { v -> otp.value = v.filter { it.isDigit() }.take(config.otpLength) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag(AiAuthTags.OTP_FIELD),
                    )
                    // Enabled only at full length, matching verify's guard; no trim is needed here
                    // because the field already holds digits only.
                    PrimaryButton(
                        text = s.verify,
                        onClick = { verify() },
                        enabled = otp.value.length == config.otpLength,
                        loading = isWorking.value,
                        modifier = Modifier.fillMaxWidth().testTag(AiAuthTags.OTP_SUBMIT),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                        // While counting, the label is the resendIn template filled with the
                        // seconds left, for example 12; the button turns back on only at zero and
                        // when no request is running.
                        GhostButton(
                            text = if (resendIn.value > 0) s.resendIn.format(resendIn.value) else s.resend,
                            onClick = { send(email.value) },
                            enabled = resendIn.value == 0 && !isWorking.value,
                        )
                        Text(s.wrongEmail, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                        // Clears the code and the error but keeps the email so it can be edited;
                        // resendIn is left alone, so a running countdown goes on.
                        GhostButton(text = s.edit, onClick = {
                            otp.value = ""
                            errorMessage.value = ""
                            step.value = AuthStep.EnterEmail
                        })
                    }
                }
            }
            // The banner is shown only for a non-empty message, and dismissing it empties the
            // message.
            if (errorMessage.value.isNotEmpty()) {
                ErrorBanner(errorMessage.value, onDismiss = { errorMessage.value = "" })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.termsPrefix, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                // runCatching swallows any failure to open the link, so a tap with no handler
                // available does nothing instead of throwing.
                GhostButton(text = s.terms, onClick = { runCatching { uriHandler.openUri(config.termsUrl) } })
                Text(s.and, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                GhostButton(text = s.privacy, onClick = { runCatching { uriHandler.openUri(config.privacyUrl) } })
            }
        }
    }
}
