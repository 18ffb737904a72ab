/*
 * Shows the Hugging Face token section of the training screen, taking one of three paths. With a
 * remote target it shows instructions and a copyable env-file line. Without a credential store it
 * shows a one-line hint. Otherwise it shows a status pill, a masked input with Save and Clear, and
 * validation feedback. A revision counter is the shared state that ties them together: Save and
 * Clear bump it, which re-reads the stored token, which in turn recomputes the status.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.HuggingFaceTokenRules

/**
 * Where the Hugging Face token lives for a **local** host: an encrypted
 * ([CredentialStorage], key `huggingface_token`) token the app can check and
 * set in place.
 *
 * For a **remote** host the token is not managed here: the field points the
 * user at the env file the remote service reads and shows the exact line to add.
 */
@Composable
fun HuggingFaceTokenField(
    credentials: CredentialStorage?,
    environmentHas: (String) -> Boolean,
    modifier: Modifier = Modifier,
    remoteTarget: String? = null,
    // When true, "no token" is shown as a warning rather than a neutral state.
    gated: Boolean = false,
) {
    // Read once here so every branch below uses the same palette.
    val colors = AiTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        Text(
            if (gated) "This base is gated: the training host needs a Hugging Face token."
            else "Hugging Face token (for gated bases)",
            style = AiTheme.type.bodyStrong,
            color = if (gated) colors.warning.fg else colors.textPrimary,
        )
        // Returning from the Column lambda skips all local-store UI, so no token state is
        // remembered for a remote host.
        if (remoteTarget != null) {
            Text(
                "Secrets never travel over the API, so this app cannot set " +
                    "$remoteTarget's token. Add this line to " +
                    "~/.config/seldaro/seldaro.env on $remoteTarget and restart the " +
                    "service (systemctl --user restart seldaro), or run `seldaro auth hf-token` there:",
                style = AiTheme.type.caption,
                color = colors.textSecondary,
            )
            // The copied text comes from HuggingFaceTokenRules.envFileLine rather than being built
            // here.
            CopyableField(
                value = HuggingFaceTokenRules.envFileLine(),
                modifier = Modifier.fillMaxWidth().testTag("ai.training.hfToken.envLine"),
            )
            return@Column
        }
        // The run block returns from the Column, so past this point store is non-null and the
        // controls below can use it without checks.
        val store: CredentialStorage = credentials ?: run {
            Text(
                "Secure credential storage is not available here; set HUGGINGFACE_TOKEN in the " +
                    "environment instead.",
                style = AiTheme.type.caption,
                color = colors.textSecondary,
            )
            return@Column
        }

        // Bumped to re-read the store after a save or clear.
        var revision by remember { mutableIntStateOf(0) }
        // Keyed on revision, so the store is read on first composition and again only after Save
        // or Clear bumps the counter, not on every recomposition. For example, a save moves
        // revision from 0 to 1, the key changes, and the store is read again.
        val stored = remember(revision) { store.get("huggingface_token") }
        // Recomputed only when stored changes; environmentHas is consulted at that moment, not on
        // each recomposition.
        val status = remember(stored) { HfTokenStatus.of(stored, environmentHas) }
        // Draft text, mask toggle and error are plain remembered state with no key, so they
        // survive recomposition and reset only when this composable leaves the composition.
        var input by remember { mutableStateOf("") }
        var visible by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A missing token is only a warning when this base is gated.
            StatusPill(
                status.label,
                when (status) {
                    // A token from either source counts as success.
                    HfTokenStatus.STORED, HfTokenStatus.ENVIRONMENT -> AiStatus.Success
                    // With gated false, a missing token shows as Neutral; with gated true, the
                    // same status becomes Warning.
                    HfTokenStatus.NOT_SET -> if (gated) AiStatus.Warning else AiStatus.Neutral
                },
                modifier = Modifier.testTag("ai.training.hfToken.status"),
            )
            // The precedence note depends on which variable HfTokenStatus.environmentName reports.
            // It says HUGGINGFACE_TOKEN overrides a stored token, while any other name is
            // overridden by one.
            if (status == HfTokenStatus.ENVIRONMENT) {
                val env = HfTokenStatus.environmentName(environmentHas)
                Text(
                    if (env == "HUGGINGFACE_TOKEN") {
                        "$env is set in this app's environment and takes precedence over a " +
                            "stored token."
                    } else {
                        "$env is set in this app's environment; a token saved here would take " +
                            "precedence."
                    },
                    style = AiTheme.type.caption,
                    color = colors.textSecondary,
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any edit clears the previous error, so a message only ever describes the latest Save
            // attempt.
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = it
                    error = null
                },
                singleLine = true,
                visualTransformation = if (visible) VisualTransformation.None else
                    PasswordVisualTransformation(),
                placeholder = {
                    Text("hf_…", style = AiTheme.type.body, color = colors.textTertiary)
                },
                textStyle = AiTheme.type.body,
                trailingIcon = {
                    IconButton(onClick = { visible = !visible }, modifier = Modifier.size(28.dp)) {
                        // While hidden, takeUnless keeps the Visibility icon; once visible, it
                        // yields null and the elvis picks VisibilityOff.
                        Icon(
                            Icons.Default.Visibility.takeUnless { visible }
                                ?: Icons.Default.VisibilityOff,
                            contentDescription = if (visible) "Hide token" else "Show token",
                            modifier = Modifier.size(16.dp),
                            tint = colors.textSecondary,
                        )
                    }
                },
                modifier = Modifier.weight(1f).testTag("ai.training.hfToken.field"),
            )
            // Save is enabled only for non-blank input, so the handler never sees an empty draft.
            SecondaryButton(
                "Save",
                {
                    // Surrounding whitespace, such as from a paste, is removed before both the
                    // format check and storage.
                    val token = input.trim()
                    // A rejected token only sets error; nothing is written and the draft stays for
                    // editing.
                    if (!HuggingFaceTokenRules.looksLikeToken(token)) {
                        error = "A Hugging Face access token starts with hf_ and has no spaces."
                    } else {
                        // After a successful write, the draft is cleared so the token does not
                        // linger in the field. The revision bump then refreshes stored and status.
                        store.set("huggingface_token", token)
                        input = ""
                        revision++
                    }
                },
                modifier = Modifier.testTag("ai.training.hfToken.save"),
                enabled = input.isNotBlank(),
                size = AiButtonSize.Compact,
            )
            // Clear is enabled only when a non-blank token is stored.
            GhostButton(
                "Clear",
                {
                    // The delete is followed by the same draft reset and revision bump as Save, so
                    // the pill reflects the removal.
                    store.delete("huggingface_token")
                    input = ""
                    revision++
                },
                modifier = Modifier.testTag("ai.training.hfToken.clear"),
                enabled = !stored.isNullOrBlank(),
                size = AiButtonSize.Compact,
            )
        }
        // Shown only after a failed Save and hidden again by the next keystroke.
        error?.let {
            Text(it, style = AiTheme.type.caption, color = colors.danger.fg)
        }
        // This footer appears only on the local-store path, because both other paths return
        // earlier.
        Text(
            "Stored encrypted on this machine and handed to the trainer only as its HF_TOKEN; " +
                "never written to the spec.",
            style = AiTheme.type.caption,
            color = colors.textTertiary,
        )
    }
}
