package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing

// Content of the spend breakdown panel: one row per provider.
@Composable
private fun ColumnScope.BreakdownPanelsContent(s: SavingsCalculator.Savings) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Rows keep byProvider's order, and an empty list leaves the column empty. Only local
        // providers get the "free" tag; each row's tint is looked up by provider id.
        s.byProvider.forEach { p ->
            BreakdownRow(
                title = p.providerId,
                baselineMinor = p.baselineCostMinor,
                actualMinor = p.actualCostMinor,
                calls = p.calls,
                tag = if (p.isLocal) "free" else null,
                tintColor = AiPalette.provider(p.providerId),
            )
        }
    }
}
