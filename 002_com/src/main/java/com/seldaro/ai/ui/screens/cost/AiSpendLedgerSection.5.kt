package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Content of the savings hero panel, showing the saved amount, the local-call split and the totals.
 */
@Composable
private fun ColumnScope.savingsHeroContent(s: SavingsCalculator.Savings, window: UsageWindow) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Soft brand-tinted badge holding the savings iconography.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(AiRadius.sm))
                    .background(AiGradients.brandWash(0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative only: the heading text beside it carries the meaning for screen
                // readers.
                Icon(
                    imageVector = Icons.Default.Savings,
                    contentDescription = null,
                    tint = AiTheme.colors.accent,
                    modifier = Modifier.size(16.dp),
                )
            }
            Text(
                text = "What you saved by running local-first ${window.word}",
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row into three equal-width columns whatever the lengths of
            // their values.
            MetricStat(
                label = "Actually paid (${window.word})",
                value = SavingsCalculator.formatInrMinor(s.actualCostMinor),
                modifier = Modifier.weight(1f),
            )
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                MetricStat(
                    label = "Saved vs frontier",
                    value = "≈${SavingsCalculator.formatInrMinor(s.savedMinor)}",
                )
                // The pill marks the saved figure as an estimate measured against the named
                // reference model, so the "≈" above and this label should change together.
                StatusPill(status = AiStatus.Info, label = "est. · vs ${s.frontierReferenceModelName}")
            }
            MetricStat(
                label = "Ran locally (free)",
                value = "${s.localCallPct}%",
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Bolt,
            )
        }

        Text(
            text = "${s.totalCalls} calls ${window.word} · ${s.localCalls} local, ${s.cloudCalls} cloud · " +
                "would have been ${SavingsCalculator.formatInrMinor(s.frontierBaselineCostMinor)} on ${s.frontierReferenceModelName}",
            color = AiTheme.colors.textTertiary,
            style = AiTheme.type.caption,
        )
    }
}
