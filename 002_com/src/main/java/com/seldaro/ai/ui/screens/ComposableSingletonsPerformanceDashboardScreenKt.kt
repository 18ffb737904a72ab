/*
 * Holds three composable content lambdas as fixed values: a latency color legend, an empty-state
 * message for when no metrics exist, and a lambda that draws nothing. Each lambda is created once,
 * when the object initializes, so every access returns the same instance. The first two take a
 * ColumnScope receiver but lay out their own inner Column, so their spacing and alignment come
 * from that Column rather than from the caller's.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

object ComposableSingletonsPerformanceDashboardScreenKt {
    /**
     * A title sits above a row of three legend entries; each entry gets weight 1f, so the row's
     * width is split into equal thirds whatever the label lengths.
     */
    internal val lambda412209629: @Composable ColumnScope.() -> Unit = {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Latency Color Guide",
                fontWeight = FontWeight.SemiBold,
                style = AiTheme.type.caption
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                LatencyLegendItem(
                    color = successGreen,
                    label = "Fast",
                    description = "Fast (<100 ms target)",
                    modifier = Modifier.weight(1f)
                )
                LatencyLegendItem(
                    color = latencyAmber,
                    label = "Moderate",
                    description = "Moderate (100-500 ms)",
                    modifier = Modifier.weight(1f)
                )
                // The slow entry uses the theme's danger foreground color, while the other two use
                // colors defined outside this file; the millisecond ranges are only display text
                // and are not checked here.
                LatencyLegendItem(
                    color = AiTheme.colors.danger.fg,
                    label = "Slow",
                    description = "Slow (>500 ms — investigate)",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    /**
     * Full width plus CenterHorizontally keeps the icon and both texts centered across the
     * available space, inside 32 dp of padding.
     */
    internal val lambda534488907: @Composable ColumnScope.() -> Unit = {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .padding(32.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The content description gives accessibility services a spoken label for the icon.
            Icon(
                imageVector = Icons.Default.Analytics,
                contentDescription = "No metrics yet",
                modifier = Modifier.size(48.dp),
                tint = AiTheme.colors.textSecondary
            )
            Text(
                text = "No tool calls recorded yet",
                style = AiTheme.type.bodyStrong
            )
            Text(
                text = "Performance metrics will appear here once MCP tools are invoked.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption
            )
        }
    }

    /**
     * Draws nothing, so it can fill a composable slot that should stay empty.
     */
    internal val lambda1139303898: @Composable () -> Unit = { }
}
