package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun LocalCloudSplitBar(s: SavingsCalculator.Savings) {
    // Returning early on zero calls avoids 0/0 producing NaN fractions and draws no bar at all.
    if (s.totalCalls == 0L) return
    // The fraction is a share of all calls, e.g. 3 local of 4 gives 0.75 local and 0.25 cloud.
    val localFraction = s.localCalls.toFloat() / s.totalCalls
    val cloudFraction = 1f - localFraction
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(AiRadius.pill))
                .background(AiTheme.colors.panelAlt)
        ) {
            // Compose rejects a weight of zero, so an empty segment is skipped rather than given
            // zero width.
            if (localFraction > 0f) {
                Box(
                    modifier = Modifier
                        .weight(localFraction)
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(AiTheme.colors.success.fg)
                )
            }
            // The same zero-weight rule applies when every call was local.
            if (cloudFraction > 0f) {
                Box(
                    modifier = Modifier
                        .weight(cloudFraction)
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(AiTheme.colors.accent)
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            LegendDot(color = AiTheme.colors.success.fg, label = "Local · free · ${s.localCalls}")
            LegendDot(color = AiTheme.colors.accent, label = "Cloud · metered · ${s.cloudCalls}")
        }
    }
}
