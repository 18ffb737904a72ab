package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Small round colour swatch followed by its caption label.
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // The pill radius clips the 8dp square into a dot.
        Box(
            Modifier
                .size(8.dp)
                .clip(RoundedCornerShape(AiRadius.pill))
                .background(color),
        )
        Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    }
}

// Full-width panels breaking the savings down by model, by source and by provider.
@Composable
private fun BreakdownPanels(s: SavingsCalculator.Savings) {
    PanelCard(title = "By model", modifier = Modifier.fillMaxWidth()) {
        // Only the first six models are listed. Bars are each model's share of the actual total
        // spend.
        s.byModel.take(6).forEach { b ->
            BreakdownRow(
                name = modelName(b.modelId),
                count = "${AiFormatters.compact(b.tokens)} tokens",
                fraction = (b.cost / s.totalActualUsd).toFloat(),
                trailing = AiFormatters.usd(b.cost),
            )
        }
        // The placeholder follows the rows and appears only when there are no model entries.
        if (s.byModel.isEmpty()) Text("No data yet.", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    }
    PanelCard(title = "By source", modifier = Modifier.fillMaxWidth()) {
        s.savedBySource.forEach { (bucket, usd) ->
            BreakdownRow(
                name = bucket.label,
                count = bucket.description,
                fraction = (usd / s.potentialSavingsUsd.coerceAtLeast(0.0001)).toFloat(),
                trailing = "−${AiFormatters.usd(usd)}",
            )
        }
    }
    PanelCard(title = "By provider", modifier = Modifier.fillMaxWidth()) {
        // Only the first six providers are listed. Bars are sized by each provider's share of
        // actual spend.
        s.byProvider.take(6).forEach { b ->
            BreakdownRow(
                name = b.providerId,
                count = "${AiFormatters.compact(b.requests)} requests",
                fraction = (b.spend / s.totalActualUsd).toFloat(),
                trailing = AiFormatters.usd(b.spend),
            )
        }
    }
}
