package com.seldaro.ai.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.settings.TelemetryToggle
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun autoReindexEnabledChanged(appVm: AppViewModel, enabled: Boolean) {
    appVm.autoReindexEnabled = enabled
}

// Content of the appearance card: a title followed by one option per appearance mode.
@Composable
private fun appearanceCardContent(selected: AppAppearance, onSelect: (AppAppearance) -> Unit) {
    SectionTitle("Appearance")
    Spacer(Modifier.height(AiSpacing.md))
    // Each row is marked selected by a type check on the current appearance, and the rows keep a
    // fixed order whichever is selected.
    AppearanceOption("Light", selected is AppAppearance.Light, { onSelect(AppAppearance.Light) })
    AppearanceOption("Dark", selected is AppAppearance.Dark, { onSelect(AppAppearance.Dark) })
    AppearanceOption("Follow system", selected is AppAppearance.System, { onSelect(AppAppearance.System) })
}

// Content of the workspace card: the current workspace name and the switch/create actions.
@Composable
private fun workspaceCardContent(
    onSwitchWorkspacePressed: () -> Unit,
    onCreateWorkspacePressed: () -> Unit,
    businessDelegate: State<Business>,
) {
    SectionTitle("Workspace")
    Spacer(Modifier.height(AiSpacing.sm))
    Text(
        text = businessDelegate.value.name.ifBlank { "No workspace selected" },
        color = AiTheme.colors.textPrimary,
        style = AiTheme.type.bodyStrong,
    )
    Spacer(Modifier.height(AiSpacing.md))
    SecondaryButton(
        "Switch workspace",
        onSwitchWorkspacePressed,
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Default.SwapHoriz,
    )
    Spacer(Modifier.height(AiSpacing.sm))
    SecondaryButton(
        "Create new workspace",
        onCreateWorkspacePressed,
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Default.Add,
    )
}

private fun telemetryToggled(telemetry: Telemetry, on: Boolean) {
    TelemetryToggle.set(telemetry, on)
}

// Applies the auto re-index setting and confirms the change in a snackbar.
private fun autoReindexToggled(
    state: AccountScreenState,
    coScope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    on: Boolean,
) {
    // The setting is applied before the snackbar is launched, so the change never waits on the
    // message.
    state.onAutoReindexChange(on)
    // showSnackbar suspends until the message is dismissed, so it runs in its own coroutine and
    // the toggle handler returns at once.
    coScope.launch {
        snackbarHost.showSnackbar(if (on) "Auto re-index enabled" else "Auto re-index disabled")
    }
}
