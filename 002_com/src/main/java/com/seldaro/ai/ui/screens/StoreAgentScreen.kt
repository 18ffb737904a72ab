package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content lambda.
 */
@Composable
private fun ColumnScope.ActivationGrantsPanel() {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        SectionLabel("What activation grants")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            StatusPill("read your store", AiStatus.Success)
            StatusPill("work the order queue", AiStatus.Success)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            // Withheld actions use the Neutral status so they stand apart from the granted Success
            // pills above.
            StatusPill("no refunds", AiStatus.Neutral)
            StatusPill("no price changes", AiStatus.Neutral)
            StatusPill("no coupons", AiStatus.Neutral)
        }
        // The caption names the Policy tab as the only place these money actions are enabled.
        Text(
            "Money actions stay off until you turn them on in the Policy tab.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )
    }
}

@Composable
private fun RevertActionTitle() { Text("Revert this action?", style = AiTheme.type.title) }

@Composable
private fun MaxPriceChangeLabel() { Text("Max price change (%)") }

@Composable
private fun MaxPriceChangeHelp() {
    Text("The largest price move the agent may make, up or down, as a percent.", style = AiTheme.type.caption)
}

/**
 * No style is passed, so the symbol inherits the surrounding text style.
 */
@Composable
private fun RupeeSymbol() { Text("₹") }

@Composable
private fun FireTriggerTitle() { Text("Fire this trigger now?", style = AiTheme.type.title) }

@Composable
private fun FireTriggerWarning() {
    Text(
        "This runs the agent for real — it can queue approvals and write activity-ledger rows, just as if this event actually happened. Use it only to test your setup.",
        style = AiTheme.type.body,
        color = AiTheme.colors.textSecondary,
    )
}
