/*
 * Shows per-tool token usage and estimated cost from an MCP metrics snapshot, as a table on wide
 * layouts or a stack of cards on narrow ones. Each tool's token estimate is split into input and
 * output using the caller's ratios, then priced per million tokens. The same arithmetic appears in
 * both the table rows and PerToolCard. Tools are listed by token estimate, largest first, and that
 * same ordered list feeds the CSV export callback. The hasLatencyDistribution flag decides whether
 * P95 latency is shown or replaced with a dash.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.mcp.ToolMetricsSummary
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SanalyticsPlaceholder
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Per-tool token attribution:
 * [ToolMetricsSummary.totalTokenEstimate] is split into input+output using
 * the given ratios, then priced per million tokens.
 */
@Composable
fun PerToolBreakdownSection(
    snapshot: McpMetricsSnapshot,
    inputRatio: Double,
    outputRatio: Double,
    inputPricePerM: Double,
    outputPricePerM: Double,
    onExportCsv: (String) -> Unit,
    hasLatencyDistribution: Boolean = true,
) {
    // An empty metrics map shows a placeholder panel and returns early, so neither the export
    // button nor any rows are drawn.
    if (snapshot.toolMetrics.isEmpty()) {
        SectionLabel("Per-Tool Token Usage")
        PanelCard(modifier = Modifier.fillMaxWidth(), content = {
            SanalyticsPlaceholder(
                feature = "Per-tool breakdown",
                message = "per-tool latency and token metrics are not yet available",
            )
        })
        return
    }

    // Sorted largest token estimate first. sortedByDescending is stable, so tools with equal
    // estimates keep the map's value order. Both the rendered rows and the CSV use this list, so
    // the export order matches the screen.
    val tools = snapshot.toolMetrics.values.sortedByDescending { it.totalTokenEstimate }

    // The CSV text is built only when the button is clicked, from the current tools and pricing
    // inputs. The callback receives the finished string and decides where it goes.
    SectionLabel(
        text = "Per-Tool Token Usage",
        trailing = {
            SecondaryButton(
                text = "Export CSV",
                onClick = { onExportCsv(buildToolCsvString(tools, inputRatio, outputRatio, inputPricePerM, outputPricePerM, hasLatencyDistribution)) },
                size = AiButtonSize.Compact,
                leadingIcon = Icons.Default.FileDownload,
            )
        },
    )

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Widths below narrowLayoutBreakpoint get one PerToolCard per tool. Anything wider gets a
        // single panel laid out as a five-column table.
        val useCards = maxWidth < narrowLayoutBreakpoint
        if (useCards) {
            Column(
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                tools.forEach { tool ->
                    PerToolCard(tool, inputRatio, outputRatio, inputPricePerM, outputPricePerM, hasLatencyDistribution)
                }
            }
        } else {
            // Zero content padding lets the header background span the full panel width. The
            // header and each row apply their own horizontal padding instead.
            PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
                // Header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AiTheme.colors.panelAlt)
                        .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The column weights 4:1:2:2:1 must match the weights on the row Text cells
                    // below. If only one side changes, headers and values drift out of alignment.
                    TableHeaderCell("Tool", Modifier.weight(4f))
                    TableHeaderCell("Calls", Modifier.weight(1f), alignEnd = true)
                    TableHeaderCell("Avg Latency", Modifier.weight(2f), alignEnd = true)
                    TableHeaderCell("Total Cost", Modifier.weight(2f), alignEnd = true)
                    TableHeaderCell("P95", Modifier.weight(1f), alignEnd = true)
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                tools.forEachIndexed { index, tool ->
                    val toolInput = (tool.totalTokenEstimate * inputRatio).toLong()
                    val toolOutput = (tool.totalTokenEstimate * outputRatio).toLong()
                    // Input and output are truncated to whole tokens before pricing, and each
                    // ratio is applied on its own with no check that they sum to 1. Example:
                    // 1,500,000 tokens with ratios 0.7/0.3 and prices 3/15 give 1,050,000 input
                    // (3.15) plus 450,000 output (6.75), for a cost of 9.90.
                    val toolCost = toolInput / 1_000_000.0 * inputPricePerM +
                            toolOutput / 1_000_000.0 * outputPricePerM

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = tool.toolName,
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.bodyStrong,
                            modifier = Modifier.weight(4f),
                        )
                        Text(
                            text = "${tool.callCount}",
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.codeSmall,
                            textAlign = TextAlign.End,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            text = "${tool.avgLatencyMs} ms",
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.codeSmall,
                            textAlign = TextAlign.End,
                            modifier = Modifier.weight(2f),
                        )
                        Text(
                            text = formatCost(toolCost),
                            color = costColor(toolCost),
                            style = AiTheme.type.numeric,
                            textAlign = TextAlign.End,
                            modifier = Modifier.weight(2f),
                        )
                        // Without a latency distribution the P95 cell shows a dash in the tertiary
                        // color, while the rest of the row keeps its values.
                        Text(
                            text = if (hasLatencyDistribution) "${tool.p95LatencyMs} ms" else "—",
                            color = if (hasLatencyDistribution) AiTheme.colors.textPrimary else AiTheme.colors.textTertiary,
                            style = AiTheme.type.codeSmall,
                            textAlign = TextAlign.End,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // Dividers go only between rows, never after the last one. A single tool
                    // therefore gets no row divider.
                    if (index < tools.lastIndex) {
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                    }
                }
            }
        }
    }
}

/**
 * Card form of one tool's metrics. Its cost formula repeats the table row's, so any pricing change
 * must be made in both places.
 */
@Composable
fun PerToolCard(
    tool: com.seldaro.ai.mcp.ToolMetricsSummary,
    inputRatio: Double,
    outputRatio: Double,
    inputPricePerM: Double,
    outputPricePerM: Double,
    hasLatencyDistribution: Boolean = true,
) {
    val toolInput = (tool.totalTokenEstimate * inputRatio).toLong()
    val toolOutput = (tool.totalTokenEstimate * outputRatio).toLong()
    val toolCost = toolInput / 1_000_000.0 * inputPricePerM + toolOutput / 1_000_000.0 * outputPricePerM
    // The zero-call guard avoids division by zero. Integer division truncates, so 1,000 tokens
    // over 3 calls shows 333.
    val avgTokensPerCall = if (tool.callCount > 0) tool.totalTokenEstimate / tool.callCount else 0L

    PanelCard(modifier = Modifier.fillMaxWidth(), title = tool.toolName) {
        KeyValueRow("Calls", "${tool.callCount}", Modifier, true)
        KeyValueRow("Avg latency", "${tool.avgLatencyMs} ms", Modifier, true)
        // The card spells out why P95 is missing, where the table shows only a dash.
        KeyValueRow("P95 latency", if (hasLatencyDistribution) "${tool.p95LatencyMs} ms" else "— (not kept for all-time)", Modifier, true)
        KeyValueRow("Total tokens", formatTokenCount(tool.totalTokenEstimate), Modifier, true)
        KeyValueRow("Avg tokens/call", formatTokenCount(avgTokensPerCall), Modifier, true)
        // The cost is colored by costColor, matching the table's cost cell.
        KeyValueRow("Total cost", formatCost(toolCost), Modifier, true, valueColor = costColor(toolCost))
    }
}
