package com.seldaro.ai.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Shows a sign-out button when isAuthenticated is true, otherwise a sign-in button. The version
 * line and model notes below are always shown.
 */
@Composable
private fun SessionCard(
    isAuthenticated: Boolean,
    onSignOutPressed: () -> Unit,
    onSignInPressed: () -> Unit,
    appVersion: String,
    sdkVersion: String,
) {
    SectionCard {
        SectionTitle("Session")
        Spacer(Modifier.height(AiSpacing.md))

        if (isAuthenticated) {
            // Remembered inside the authenticated branch, so this flag is dropped when the user
            // signs out; after a later sign-in the dialog starts closed.
            var confirmSignOut by remember { mutableStateOf(false) }
            DangerButton(
                label = "Sign out",
                onClick = { confirmSignOut = true },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Logout,
            )
            // Sign-out asks for confirmation before it runs.
            if (confirmSignOut) {
                // The confirm button clears the flag before calling onSignOutPressed, so the
                // dialog closes even if the caller does not flip isAuthenticated. Dismissing or
                // cancelling only clears the flag.
                AlertDialog(
                    onDismissRequest = { confirmSignOut = false },
                    confirmButton = {
                        DangerButton(
                            label = "Sign out",
                            onClick = {
                                confirmSignOut = false
                                onSignOutPressed()
                            },
                        )
                    },
                    dismissButton = {
                        GhostButton(label = "Cancel", onClick = { confirmSignOut = false })
                    },
                    title = { Text("Sign out?") },
                    text = {
                        Text("Your cloud-synced conversations stay on the server.")
                    },
                    icon = { Icon(Icons.Filled.Logout, contentDescription = null) },
                )
            }
        } else {
            // Sign-in has no confirmation step; the tap goes straight to onSignInPressed.
            PrimaryButton(
                label = "Sign in to Seldaro",
                onClick = onSignInPressed,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The divider is padded equally on both sides in either session state.
        Spacer(Modifier.height(AiSpacing.md))
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
        Spacer(Modifier.height(AiSpacing.md))
        // Both values are inserted as given after "v" and "SDK", so a prefix already in them would
        // be printed twice.
        Text(
            text = "Seldaro AI v$appVersion · SDK $sdkVersion",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )
        Spacer(Modifier.height(AiSpacing.sm))
        SeldaroModelLineageBlock()
    }
}

/** Describes the models behind Seldaro AI and Seldaro AI+. */
@Composable
private fun SeldaroModelLineageBlock() {
    val c = AiTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Seldaro AI runs entirely on-device on the bundled Gemma model — it doesn't send " +
                "your prompts anywhere.",
            color = c.textSecondary,
            style = AiTheme.type.caption,
        )
        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = "Seldaro AI+ (cloud chat with images, files, code + voice) is powered by OpenAI.",
            color = c.textSecondary,
            style = AiTheme.type.caption,
        )
    }
}

@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    PanelCard {
        content()
    }
}

@Composable
private fun SectionTitle(label: String) {
    Text(text = label, color = AiTheme.colors.textPrimary, style = AiTheme.type.titleSmall)
}
