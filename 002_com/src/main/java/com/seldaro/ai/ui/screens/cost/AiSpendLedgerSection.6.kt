package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Panel content listing spend per model; local models are tagged "local", cloud ones by provider id.
@Composable
private fun ColumnScope.breakdownByModel(
    s: SavingsCalculator.Savings,
) {
    // A nested Column keeps the sm spacing between these rows without changing the caller's
    // arrangement. An empty byModel gives no rows.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        for (m in s.byModel) {
            // Actual and baseline costs go to the row together, still in minor units.
            BreakdownRow(
                title = m.displayName,
                tintColor = AiPalette.provider(m.providerId),
                tag = if (m.isLocal) "local" else m.providerId,
                calls = m.calls,
                actualMinor = m.actualCostMinor,
                baselineMinor = m.baselineCostMinor,
            )
        }
    }
}

// Panel content listing spend per source, all rows tinted with the theme accent and untagged.
@Composable
private fun ColumnScope.breakdownBySource(
    s: SavingsCalculator.Savings,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Rows follow the order of bySource as given; nothing is sorted here.
        for (src in s.bySource) {
            BreakdownRow(
                title = sourceLabel(src.source),
                tintColor = AiTheme.colors.accent,
                tag = null,
                calls = src.calls,
                actualMinor = src.actualCostMinor,
                baselineMinor = src.baselineCostMinor,
            )
        }
    }
}
