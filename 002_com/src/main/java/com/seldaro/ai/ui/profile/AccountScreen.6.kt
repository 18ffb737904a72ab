package com.seldaro.ai.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.screens.settings.TelemetryToggle
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The Privacy card content. Collects the telemetry and auto-reindex toggle states itself,
 * and falls back to a read-only row when telemetry is unavailable.
 */
@Composable
private fun PrivacyCardContent(state: AccountScreenState, snackbarHost: SnackbarHostState) {
    SectionTitle("Privacy")
    Spacer(Modifier.height(AiSpacing.md))
    val telemetry = state.telemetry
    if (telemetry != null) {
        // This is collected only when telemetry exists. Otherwise the read-only row below is shown
        // instead of a toggle.
        val telemetryOn by TelemetryToggle.enabledFlow(telemetry).collectAsState()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text all remaining width, keeping the switch at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Anonymous telemetry",
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                Text(
                    text = "Event names + a random install ID. No code, paths, or filenames.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )
            }
            // The switch follows the telemetry flow rather than local state. A toggle is written
            // through setTelemetryEnabled and shows up only when the flow emits.
            Switch(
                checked = telemetryOn,
                onCheckedChange = { setTelemetryEnabled(telemetry, it) },
            )
        }
    } else {
        ReadOnlyPrivacyRow(
            label = "Anonymous telemetry",
            description = "Configure in ~/.seldaro-ai/telemetry.json",
        )
    }

    Spacer(Modifier.height(AiSpacing.md))
    HorizontalDivider(color = AiTheme.colors.borderSubtle)
    Spacer(Modifier.height(AiSpacing.md))

    // Auto-reindex toggle.
    val autoReindexOn by state.autoReindexEnabled.collectAsState()
    // The scope is remembered across recompositions and is cancelled when this card leaves
    // composition, so work launched from the switch handler is tied to the screen's lifetime.
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Auto-reindex on file change",
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
            Text(
                text = "Watches your indexed folders and reindexes after 30s of quiet.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        // The switch shows only the collected autoReindexEnabled value, so it moves only once that
        // state changes, not on tap alone.
        Switch(
            checked = autoReindexOn,
            onCheckedChange = { setAutoReindexEnabled(state, scope, snackbarHost, it) },
        )
    }
}
