package com.seldaro.ai.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun DataCard(
    onOpenDataFolder: () -> Unit,
    onClearCachePressed: () -> Unit,
    onNoticesPressed: () -> Unit,
) {
    // This flag decides whether the clear-cache dialog is shown. remember keeps it across
    // recompositions, but it is not saved, so an open dialog closes if the activity is recreated.
    var confirmClearCache by remember { mutableStateOf(false) }

    SectionCard {
        // --- Open data folder --------------------------------------------
        DataActionRow(
            icon = Icons.Default.FolderOpen,
            label = "Open data folder",
            onClick = onOpenDataFolder,
        )

        Spacer(Modifier.height(AiSpacing.xs))
        val bodySmall = AiTheme.type.bodySmall
        Text(
            text = "Where the model files and local key live on this device. You can sync, " +
                "back up, or delete this folder yourself.",
            style = bodySmall,
            color = AiTheme.colors.textTertiary,
        )

        // --- Clear cache + confirm dialog --------------------------------
        Spacer(Modifier.height(AiSpacing.md))
        // This row only raises the confirmation. onClearCachePressed runs only from the dialog's
        // Clear button, so one tap never deletes files.
        DataActionRow(
            icon = Icons.Default.DeleteSweep,
            label = "Clear local cache",
            onClick = { confirmClearCache = true },
            destructive = true,
        )
        Spacer(Modifier.height(AiSpacing.xs))
        val bodySmall1 = AiTheme.type.bodySmall
        Text(
            text = "Removes downloaded model files from this device. Your API key and cloud-account state are not affected.",
            style = bodySmall1,
            color = AiTheme.colors.textTertiary,
        )

        // --- Licenses ----------------------------------------------------
        Spacer(Modifier.height(AiSpacing.md))
        DataActionRow(
            icon = Icons.Default.Description,
            label = "Open-source notices",
            onClick = onNoticesPressed,
        )
        Spacer(Modifier.height(AiSpacing.xs))
        val bodySmall2 = AiTheme.type.bodySmall
        Text(
            text = "Licenses for SDKs, dependencies, and bundled assets compiled into Nimbra AI.",
            style = bodySmall2,
            color = AiTheme.colors.textTertiary,
        )
    }

    // The dialog sits outside SectionCard and is shown only while the confirm flag is set.
    // Dismissing it by tapping outside, pressing back, or choosing Cancel only clears the flag.
    if (confirmClearCache) {
        AlertDialog(
            onDismissRequest = { confirmClearCache = false },
            confirmButton = {
                DangerButton(
                    text = "Clear",
                    onClick = {
                        confirmClearCache = false
                        onClearCachePressed()
                    },
                )
            },
            dismissButton = {
                GhostButton(
                    text = "Cancel",
                    onClick = { confirmClearCache = false },
                )
            },
            icon = { Icon(Icons.Default.DeleteSweep, contentDescription = null) },
            title = { Text("Clear local cache?") },
            text = {
                Text(
                    "Downloaded model files will be removed. You can re-download them anytime.",
                )
            },
        )
    }
}

/**
 * A full-width action button. When destructive is true it uses the danger style, otherwise the
 * secondary style. Label, icon and click handler pass through unchanged.
 */
@Composable
private fun DataActionRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    if (destructive) {
        DangerButton(
            text = label,
            onClick = onClick,
            leadingIcon = icon,
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        SecondaryButton(
            text = label,
            onClick = onClick,
            leadingIcon = icon,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Exactly one auth button is shown, chosen by isAuthenticated. The version rows below are shown in
 * both states.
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
        if (isAuthenticated) {
            // Sign-out button.

            Spacer(Modifier.height(AiSpacing.md))
            DangerButton(
                text = "Sign Out",
                onClick = onSignOutPressed,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // Sign-in button.
            Spacer(Modifier.height(AiSpacing.md))
            PrimaryButton(
                text = "Sign In",
                onClick = onSignInPressed,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Divider.
        Spacer(Modifier.height(AiSpacing.md))
        HorizontalDivider(thickness = 1.dp)
        Spacer(Modifier.height(AiSpacing.md))

        // App & SDK version rows.
        SessionRow(icon = Icons.Default.Info, label = "App Version", value = appVersion)

        Spacer(Modifier.height(AiSpacing.sm))

        SessionRow(icon = Icons.Default.Settings, label = "SDK Version", value = sdkVersion)
    }
}

/**
 * This emits its texts and links straight into the caller's layout scope with no container of its
 * own. The caller's column or row decides how they are arranged.
 */
@Composable
private fun SeldaroModelLineageBlock() {
    // The handler is read once here and passed to each link row, so both links open through the
    // same handler.
    val uriHandler = LocalUriHandler.current

    Text("Active model: Nimbra Pro v1", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
    Text("  base: Qwen 2.5 3B Instruct", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    Text("  trained: ~10B (LoRA r64/α128, 3 epochs)", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    // The 6.dp gap is a fixed value, not an AiSpacing token, so it will not follow changes to the
    // spacing scale.
    Spacer(Modifier.height(6.dp))
    Text("Research model: Nimbra Research v1 (125M)", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
    Text(
        "GPT-2-style decoder, 12L/768H/12H, RoPE + RMSNorm + SwiGLU, trained from " +
            "random init on ~3B tokens of TinyStories + Wiki + StackExchange. Quality is " +
            "modest — this is a transparency artefact, not the main chat model.",
        style = AiTheme.type.caption,
        color = AiTheme.colors.textSecondary,
    )
    Spacer(Modifier.height(AiSpacing.sm))
    LineageLinkRow("Open research weights ↗", "https://weights.example/nimbra/research-125m", uriHandler)
    LineageLinkRow("Open training pipeline ↗", "https://code.example/nimbra/ai/tree/main/training", uriHandler)
}
