/*
 * Renders a settings card holding two irreversible actions, clearing the search index and
 * resetting settings, and runs the caller's callback only after both gates are passed.
 * DangerZoneSection owns all four state flags; DangerActionBlock holds no state and only reports
 * checkbox changes and button clicks back up. A button click sets a pending flag, which shows an
 * AlertDialog drawn outside the card. Confirming in the dialog clears the pending and checkbox
 * flags, then invokes the callback; Cancel or dismissing clears only the pending flag.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Danger zone at the bottom of Settings. Each destructive action requires
 * ticking a confirmation checkbox before its button becomes enabled, and is
 * then confirmed once more in a dialog.
 */
@Composable
fun DangerZoneSection(
    onClearIndex: () -> Unit,
    onResetSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The checkbox flags are kept across recompositions by remember, but not across configuration
    // changes or leaving the composition, because rememberSaveable is not used.
    var clearIndexConfirmed by remember { mutableStateOf(false) }
    var resetSettingsConfirmed by remember { mutableStateOf(false) }
    // Each pending flag alone decides whether its dialog is shown; nothing else opens or closes
    // the dialogs.
    var pendingClearIndex by remember { mutableStateOf(false) }
    var pendingResetSettings by remember { mutableStateOf(false) }

    // Caller modifiers come first in the chain, and fillMaxWidth is added after them.
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Text(
                "These actions are permanent. There is no undo.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.danger.fg,
            )

            DangerActionBlock(
                title = "Clear search index",
                description = "Deletes all indexed files, symbols, and chunks. " +
                        "You will need to re-index every directory.",
                buttonText = "Clear index",
                confirmed = clearIndexConfirmed,
                onConfirmedChange = { clearIndexConfirmed = it },
                onAction = { pendingClearIndex = true },
            )

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            DangerActionBlock(
                title = "Reset all settings",
                description = "Removes every API key from secure storage and " +
                        "regenerates the MCP bearer token.",
                buttonText = "Reset settings",
                confirmed = resetSettingsConfirmed,
                onConfirmedChange = { resetSettingsConfirmed = it },
                onAction = { pendingResetSettings = true },
            )
        }
    }

    // Confirming unticks the checkbox, so a second clear needs a fresh tick. Cancel or an outside
    // dismiss keeps the tick, so the button stays enabled.
    if (pendingClearIndex) {
        AlertDialog(
            onDismissRequest = { pendingClearIndex = false },
            confirmButton = {
                DangerButton(
                    text = "Clear index",
                    onClick = {
                        pendingClearIndex = false
                        clearIndexConfirmed = false
                        onClearIndex()
                    },
                )
            },
            dismissButton = {
                GhostButton("Cancel", { pendingClearIndex = false })
            },
            icon = { Text("!", color = AiTheme.colors.danger.fg) },
            title = { Text("Clear search index?") },
            text = { Text("All indexed files, symbols, and chunks will be deleted.") },
        )
    }

    // Same flow as the clear-index dialog. Both flags are reset before onResetSettings runs, so
    // the dialog closes and the checkbox unticks on the next recomposition.
    if (pendingResetSettings) {
        AlertDialog(
            onDismissRequest = { pendingResetSettings = false },
            confirmButton = {
                DangerButton(
                    text = "Reset settings",
                    onClick = {
                        pendingResetSettings = false
                        resetSettingsConfirmed = false
                        onResetSettings()
                    },
                )
            },
            dismissButton = { GhostButton("Cancel", { pendingResetSettings = false }) },
            icon = { Text("!", color = AiTheme.colors.danger.fg) },
            title = { Text("Reset all settings?") },
            text = { Text("All API keys will be removed and the MCP bearer token regenerated.") },
        )
    }
}

/**
 * Shows whatever confirmed value the caller passes in and changes nothing itself. Every tick and
 * click goes back to the caller, which decides what happens next.
 */
@Composable
private fun DangerActionBlock(
    title: String,
    description: String,
    buttonText: String,
    confirmed: Boolean,
    onConfirmedChange: (Boolean) -> Unit,
    onAction: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Text(title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
        Text(description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Passes the new checked value straight up. Unticking sets the caller's flag to false,
            // which disables the button again.
            Checkbox(checked = confirmed, onCheckedChange = onConfirmedChange)
            Text(
                "I understand this is permanent",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        // The button is enabled only while confirmed is true. While it is false, onAction cannot
        // fire, so the caller's pending flag cannot be set and no dialog can open.
        DangerButton(
            text = buttonText,
            onClick = onAction,
            enabled = confirmed,
        )
    }
}
