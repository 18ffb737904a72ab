/*
 * Renders a dashboard card that shows three tool-call metrics and two shortcut buttons. McpPanel
 * holds no state: it only formats the count, average latency and success ratio it is given. Each
 * shortcut hands a SidebarItem to the caller's onNavigate, so the caller decides how navigation
 * happens. McpShortcut wraps SecondaryButton at compact size and full width, so the two buttons
 * split their row evenly.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing

/**
 * MCP server panel — tool call counts, latency, success rate.
 */
@Composable
fun McpPanel(
  totalCalls: Int,
  avgLatencyMs: Long,
  successRate: Double,
  onNavigate: (com.seldaro.ai.ui.navigation.SidebarItem) -> Unit,
  modifier: Modifier = Modifier,
) {
  PanelCard(modifier = modifier, title = "MCP Server") {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
      AiTooltip("Tool calls recorded since launch (rolling window of the last 200 calls)") {
        MetricStat(label = "Total tool calls", value = totalCalls.toString())
      }
      Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // Both boxes take weight 1f, so the success and latency stats share the row width equally
        // whatever their text length.
        Box(modifier = Modifier.weight(1f)) {
          AiTooltip("Share of recent tool calls that completed without error") {
            // successRate is read as a fraction and truncated, not rounded: 0.987 becomes 98.7,
            // then "98%". Values above 1.0 print above 100%.
            MetricStat(label = "Success", value = "${(successRate * 100).toInt()}%")
          }
        }
        Box(modifier = Modifier.weight(1f)) {
          AiTooltip("Average latency across recent tool calls") {
            // Latency is printed as given, with no unit conversion: 1500 shows as "1500ms".
            MetricStat(label = "Avg latency", value = "${avgLatencyMs}ms")
          }
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        McpShortcut(
          label = "Tools",
          icon = Icons.Default.Build,
          modifier = Modifier.weight(1f),
          onClick = { onNavigate(com.seldaro.ai.ui.navigation.SidebarItem.MCP_TOOLS) },
        )
        McpShortcut(
          label = "Logs",
          icon = Icons.Default.Terminal,
          modifier = Modifier.weight(1f),
          onClick = { onNavigate(com.seldaro.ai.ui.navigation.SidebarItem.LOGS) },
        )
      }
    }
  }
}

@Composable
fun McpShortcut(
  label: String,
  icon: androidx.compose.ui.graphics.vector.ImageVector,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  // fillMaxWidth is chained onto the caller's modifier, so with weight 1f the button fills its
  // whole share of the row.
  com.seldaro.ai.ui.components.SecondaryButton(
    text = label,
    onClick = onClick,
    modifier = modifier.fillMaxWidth(),
    leadingIcon = icon,
    size = AiButtonSize.Compact,
  )
}
