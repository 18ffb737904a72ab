/*
 * Composable gate that holds back app content until a signed-in user has a non-blank name on their
 * account. It reads the shared auth state and decides from loggedIn and profileGateChecks whether
 * to pass straight through. Otherwise it shows a name form whose submit writes the trimmed name
 * back through AuthHandler.
 */
package com.seldaro.ai.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState

/** The profile fields the gate checks; only the full name must be filled. */
internal val profileGateChecks = listOf(ProfileGateCheck(name = "Full name", gated = true))

/**
 * Asks a signed-in user for their full name before [content] shows. The name entered is kept on
 * the signed-in account, which the profile then shows.
 */
@Composable
fun AiProfileGate(
    clientId: String,
    loggedIn: Boolean,
    onLogout: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Collected as Compose state, so each new auth state recomposes the gate and re-evaluates
    // complete.
    val authState by AuthHandler.shared().authState.collectAsState()
    val user = (authState as? AuthState.Authenticated)?.user
    // Passes when signed out, when no check is gated, or when the account already has a name. If
    // loggedIn is true but the user is not authenticated, user is null, so the form shows with
    // Continue disabled.
    val complete = !loggedIn || profileGateChecks.none { it.gated } || !user?.name.isNullOrBlank()
    if (complete) {
        content()
        return
    }
    // The typed text is local to this composition and starts blank.
    var name by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Text("Complete your profile", style = AiTheme.type.display, color = AiTheme.colors.textPrimary)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Full name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(AiProfileGateTags.NAME_FIELD),
            )
            // Submit sends the trimmed name. The form stays on screen until the auth state carries
            // a user whose name is not blank.
            PrimaryButton(
                text = "Continue",
                onClick = { user?.let { AuthHandler.shared().updateUser(it.copy(name = name.trim())) } },
                enabled = name.isNotBlank() && user != null,
                modifier = Modifier.fillMaxWidth().testTag(AiProfileGateTags.NAME_SUBMIT),
            )
            // Lets a user leave without completing the profile; the caller's onLogout does the
            // actual sign-out.
            GhostButton(text = "Sign out", onClick = onLogout)
        }
    }
}
