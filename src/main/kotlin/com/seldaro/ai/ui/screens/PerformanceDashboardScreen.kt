/*
 * Renders a live dashboard of tool-call metrics taken from the McpMetrics state flow: four summary
 * cards, then a sortable per-tool table and a colour legend, or a placeholder when no tool has
 * been called. Each new snapshot triggers recomposition, and the table is re-sorted from the
 * snapshot's tool map using the current sort column and direction. That sort state belongs to
 * PerformanceDashboardScreen and is changed only by the onSort callback, which the SortableHeader
 * cells invoke when clicked. The latencyColor thresholds, the legend text and the error-rate
 * colours all draw on the same theme colours. The formatting helpers at the bottom turn raw
 * millisecond counts and fractions into the text shown in the cards and rows.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Displays real-time performance metrics collected by [McpMetrics],
 * including aggregate counts, success rate, latency, uptime, and a
 * per-tool breakdown with client-side sorting.
 */
@Composable
fun PerformanceDashboardScreen(mcpMetrics: McpMetrics, modifier: Modifier = Modifier) {
    // collectAsState with no initial value works only on a StateFlow, so the first frame already
    // shows the current snapshot. Each later emission replaces it and recomposes the screen.
    val snapshot by mcpMetrics.metricsFlow.collectAsState()
    // The sort state uses remember, not rememberSaveable, so it survives recomposition but resets
    // to total calls, descending, when the composable leaves the composition.
    var sortBy by remember { mutableStateOf(ToolColumn.TOTAL_CALLS) }
    var sortDescending by remember { mutableStateOf(true) }

    // The outer column scrolls vertically, so the cards, table and legend can exceed the screen
    // height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // ── Header ─────────────────────────────────────────────────────
        PageHeader(
            title = "MCP Performance",
            subtitle = "Tool execution latency, throughput, and reliability."
        )

        // ── Overview ───────────────────────────────────────────────────
        SectionLabel("Overview")
        // Each card gets an equal weight of 1, so the four cards split the row width evenly
        // whatever their text length.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)
        ) {
            // totalCalls is shown as a plain integer.
            PerformanceMetricCard(
                label = "Total Calls",
                value = snapshot.totalCalls.toString(),
                icon = Icons.Default.Build,
                iconDescription = "Total calls",
                color = AiTheme.colors.accent,
                modifier = Modifier.weight(1f),
            )
            // The totalCalls check avoids dividing by zero before any call is recorded. For
            // example, 3 successes out of 4 calls gives 0.75, pct1 gives 75.0, and the card shows
            // "75.0 %".
            PerformanceMetricCard(
                label = "Success Rate",
                value = if (snapshot.totalCalls > 0)
                    "${pct1(snapshot.totalSuccesses.toDouble() / snapshot.totalCalls)} %"
                else "N/A",
                icon = Icons.Default.CheckCircle,
                iconDescription = "Success rate",
                color = successGreen,
                modifier = Modifier.weight(1f),
            )
            // The value and the colour both come from the same avgLatencyMs, so the card text and
            // its tint always agree on the latency band.
            PerformanceMetricCard(
                label = "Avg Latency",
                value = formatLatency(snapshot.avgLatencyMs),
                icon = Icons.Default.Speed,
                iconDescription = "Average latency",
                color = latencyColor(snapshot.avgLatencyMs),
                modifier = Modifier.weight(1f),
            )
            // formatUptime shows at most two units, so a long uptime loses its seconds.
            PerformanceMetricCard(
                label = "Uptime",
                value = formatUptime(snapshot.uptimeMs),
                icon = Icons.Default.Timer,
                iconDescription = "Uptime",
                color = AiTheme.colors.info.fg,
                modifier = Modifier.weight(1f),
            )
        }

        // An empty tool map hides the table and the legend and shows the placeholder card in the
        // else branch.
        if (snapshot.toolMetrics.isNotEmpty()) {
            // The heading appears only when at least one tool has metrics.
            SectionLabel("Per-Tool Breakdown")

            // Sort the tool metrics based on current sort state
            val sortedTools = remember(snapshot.toolMetrics, sortBy, sortDescending) {
                // Only the map's values are used, so the ordering comes entirely from the chosen
                // column, not from the map's key order.
                val entries = snapshot.toolMetrics.values.toList()
                val sorted = when (sortBy) {
                    // Names are compared in lowercase, so the sort ignores case.
                    ToolColumn.NAME -> entries.sortedBy { it.toolName.lowercase() }
                    // Every branch sorts in ascending order. Descending order is produced
                    // afterwards in one place by reversing the list.
                    ToolColumn.TOTAL_CALLS -> entries.sortedBy { it.callCount }
                    ToolColumn.AVG_LATENCY -> entries.sortedBy { it.avgLatencyMs }
                    ToolColumn.P95_LATENCY -> entries.sortedBy { it.p95LatencyMs }
                    // errorRate is sorted as given, even for tools whose callCount is zero.
                    ToolColumn.ERROR_RATE -> entries.sortedBy { it.errorRate }
                }
                // sortedBy is stable, so reversing the list also reverses the order of tools with
                // equal keys. Toggling direction therefore flips ties too.
                if (sortDescending) sorted.reversed() else sorted
            }

            // The lambda is remembered once with no keys. It still sees current values because
            // sortBy and sortDescending are delegated state that is read when the click happens,
            // not captured at creation.
            val onSort: (ToolColumn) -> Unit = remember {
                { col ->
                    if (sortBy == col) {
                        // Clicking the active column only flips the direction. It does not change
                        // the column.
                        sortDescending = !sortDescending
                    } else {
                        // Clicking a different column switches to it and resets the direction,
                        // discarding the previous direction.
                        sortBy = col
                        // Default to descending for numeric columns, ascending for name
                        sortDescending = col != ToolColumn.NAME
                    }
                }
            }

            // The header row and the data rows use the same fixed widths (180, 72, 104, 104, 92
            // dp). Changing a width in one place without the other misaligns the columns.
            PanelCard(modifier = Modifier.fillMaxWidth()) {
                // The fixed columns add up to 552 dp, plus 32 dp of gaps and 32 dp of side
                // padding, which is 616 dp. Horizontal scrolling keeps them usable when the card
                // is narrower.
                Column(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    // Header row — clickable for sort toggling
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = AiTheme.colors.panelAlt,
                    ) {
                        // Each header is clickable across its whole column width, not just its
                        // text.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // NAME is the only start-aligned column. The numeric columns are
                            // end-aligned so their digits line up.
                            SortableHeader(
                                column = ToolColumn.NAME,
                                activeColumn = sortBy,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(180.dp),
                                textAlign = TextAlign.Start,
                            )
                            SortableHeader(
                                column = ToolColumn.TOTAL_CALLS,
                                activeColumn = sortBy,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(72.dp),
                                textAlign = TextAlign.End,
                            )
                            SortableHeader(
                                column = ToolColumn.AVG_LATENCY,
                                activeColumn = sortBy,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                            )
                            SortableHeader(
                                column = ToolColumn.P95_LATENCY,
                                activeColumn = sortBy,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                            )
                            SortableHeader(
                                column = ToolColumn.ERROR_RATE,
                                activeColumn = sortBy,
                                descending = sortDescending,
                                onClick = onSort,
                                modifier = Modifier.width(92.dp),
                                textAlign = TextAlign.End,
                            )
                        }
                    }

                    // The divider separates the header from the first data row. Each data row adds
                    // its own lighter divider below it.
                    HorizontalDivider()

                    // Data rows
                    for (tool in sortedTools) {
                        // Rows are built in a plain loop rather than a lazy list, so every tool is
                        // composed at once.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The tool name is not truncated explicitly, so a long name wraps
                            // within its 180 dp column.
                            Text(
                                text = tool.toolName,
                                modifier = Modifier.width(180.dp),
                                fontWeight = FontWeight.Medium,
                                style = AiTheme.type.caption,
                            )
                            Text(
                                text = tool.callCount.toString(),
                                modifier = Modifier.width(72.dp),
                                textAlign = TextAlign.End,
                                style = AiTheme.type.caption,
                            )
                            // The average and P95 cells are each coloured by their own value, so
                            // one row can show two different latency bands.
                            Text(
                                text = formatLatency(tool.avgLatencyMs),
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                                color = latencyColor(tool.avgLatencyMs),
                                style = AiTheme.type.caption,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                text = formatLatency(tool.p95LatencyMs),
                                modifier = Modifier.width(104.dp),
                                textAlign = TextAlign.End,
                                color = latencyColor(tool.p95LatencyMs),
                                style = AiTheme.type.caption,
                                fontWeight = FontWeight.Medium,
                            )
                            // A tool with no calls shows "0 %" without reading errorRate.
                            // Otherwise, for example, errorRate 0.05 becomes "5.0 %".
                            val errorText = if (tool.callCount > 0) "${pct1(tool.errorRate)} %" else "0 %"
                            // Both comparisons are strict, so an errorRate of exactly 0.1 is still
                            // amber. Only rates above 10 percent turn red, and only exactly zero
                            // is green.
                            val errorColor = when {
                                tool.errorRate > 0.1 -> AiTheme.colors.danger.fg
                                tool.errorRate > 0.0 -> latencyAmber
                                else -> successGreen
                            }
                            Text(
                                text = errorText,
                                modifier = Modifier.width(92.dp),
                                textAlign = TextAlign.End,
                                color = errorColor,
                                style = AiTheme.type.caption,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        // Every row is followed by a half-transparent divider, including the last.
                        HorizontalDivider(
                            color = AiTheme.colors.border.copy(alpha = 0.5f),
                        )
                    }
                }
            }

            // Latency legend
            PanelCard(modifier = Modifier.fillMaxWidth()) {
                // The legend text must match the thresholds in latencyColor. Exactly 100 ms and
                // exactly 500 ms both count as moderate.
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    LatencyLegendItem(
                        color = successGreen,
                        label = "Fast",
                        detail = "Under 100 ms",
                        modifier = Modifier.weight(1f),
                    )
                    LatencyLegendItem(
                        color = latencyAmber,
                        label = "Moderate",
                        detail = "100 to 500 ms",
                        modifier = Modifier.weight(1f),
                    )
                    LatencyLegendItem(
                        color = AiTheme.colors.danger.fg,
                        label = "Slow",
                        detail = "Over 500 ms",
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            // The placeholder stays until the snapshot's tool map holds at least one entry.
            PanelCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "No tool calls recorded yet.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

/**
 * Renders one header cell. It marks itself as active by comparing its column with the active one
 * and calls onClick with its own column when tapped.
 */
@Composable
private fun SortableHeader(
    column: ToolColumn,
    activeColumn: ToolColumn,
    descending: Boolean,
    onClick: (ToolColumn) -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
) {
    // Only the active column is highlighted and given an arrow. All other headers show their plain
    // label.
    val isActive = column == activeColumn
    val textColor = if (isActive) AiTheme.colors.accent else AiTheme.colors.textPrimary
    // A down triangle marks descending order and an up triangle marks ascending order. The leading
    // space separates it from the label.
    val arrow = if (isActive) (if (descending) " \u25BC" else " \u25B2") else ""

    // The padding comes after clickable, so it lies inside the clickable area and enlarges the tap
    // target.
    Box(
        modifier = modifier
            .clickable { onClick(column) }
            .padding(vertical = AiSpacing.xs),
    ) {
        // fillMaxWidth is needed for textAlign to take effect, because the text then spans the
        // whole fixed-width cell.
        Text(
            text = "${column.label}$arrow",
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Bold,
            textAlign = textAlign,
            color = textColor,
            style = AiTheme.type.caption,
        )
    }
}

// ── Metric card ─────────────────────────────────────────────────────

@Composable
private fun PerformanceMetricCard(
    label: String,
    value: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    iconDescription: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Shows an icon above a large value and a small caption, all tinted with the colour the caller
    // passes in.
    PanelCard(modifier = modifier) {
        // The spacer after the icon takes up the rest of the row, keeping the icon at the start.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon,
                contentDescription = iconDescription,
                modifier = Modifier.size(18.dp),
                tint = color,
            )
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(AiSpacing.sm))
        // The display style is copied with the numeric font family, so values use that family at
        // display size.
        Text(
            text = value,
            style = AiTheme.type.display.copy(
                fontFamily = AiTheme.type.numeric.fontFamily,
            ),
            color = color,
        )
        Text(
            text = label,
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/**
 * Shows a colour swatch with a label. Tapping it reveals or hides the threshold text.
 */
@Composable
private fun LatencyLegendItem(
    color: Color,
    label: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    // Each legend item keeps its own expanded flag, so opening one does not affect the others.
    var expanded by remember { mutableStateOf(false) }

    // The whole surface is the tap target, not just the info icon.
    Surface(
        modifier = modifier.clickable { expanded = !expanded },
        shape = MaterialTheme.shapes.small,
        color = AiTheme.colors.panelAlt,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // An empty 10 dp surface serves as the colour swatch.
                Surface(
                    modifier = Modifier.size(10.dp),
                    shape = MaterialTheme.shapes.extraSmall,
                    color = color,
                ) {}

                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Medium,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textPrimary,
                )

                // The icon and its content description change together, so accessibility text
                // always matches the action a tap will perform.
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.Info,
                    contentDescription = if (expanded) "Hide threshold details" else "Show threshold details",
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.textSecondary,
                )
            }

            // The detail text is composed only while the item is expanded.
            if (expanded) {
                Text(
                    text = detail,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

// ── Semantic colours for latency ─────────────────────────────────────

private val successGreen: Color
    /**
     * The getter is composable because it reads AiTheme colours, so it can be used only inside
     * composition.
     */
    @Composable get() = AiTheme.colors.success.fg

private val latencyAmber: Color
    /**
     * The same amber is used for moderate latency and for small non-zero error rates.
     */
    @Composable get() = AiTheme.colors.warning.fg

@Composable
private fun latencyColor(latencyMs: Long): Color = when {
    // Under 100 ms is green. From 100 to 500 ms inclusive is amber, and anything above 500 ms is
    // red. For example, 100 gives amber and 501 gives red.
    latencyMs < 100 -> successGreen
    latencyMs <= 500 -> latencyAmber
    else -> AiTheme.colors.danger.fg
}

/** Converts the fraction [v] to a percentage rounded to one decimal place, e.g. pct1(0.5) = 50.0, pct1(1/3) = 33.3. */
fun pct1(v: Double): Double = kotlin.math.round(v * 1000) / 10.0

// ── Formatting helpers ───────────────────────────────────────────────

fun formatLatency(ms: Long): String = if (ms >= 1_000) {
    // Values of 1000 ms and above are shown in seconds. For example, 1999 gives 1.999, times 10 is
    // 19.99, truncated to 19, then 1.9, so the result is "1.9s" rather than 2.0.
    val s = ms / 1_000.0
    // Truncate to one decimal place
    val rounded = (s * 10).toLong() / 10.0
    // A whole number of seconds drops its ".0", so 2000 ms becomes "2s". Values under 1000 ms stay
    // in milliseconds, for example "999ms".
    val str = if (rounded % 1.0 == 0.0) "${rounded.toLong()}s" else "${rounded}s"
    str
} else {
    "${ms}ms"
}

/**
 * Splits the elapsed time into hours, minutes and seconds, and shows only the two largest non-zero
 * units, or just seconds.
 */
private fun formatUptime(ms: Long): String {
    // Integer division drops any leftover milliseconds, so 999 ms shows as "0 s".
    val totalSeconds = ms / 1_000
    val hours = totalSeconds / 3_600
    // Minutes are taken from the remainder after whole hours, so they stay between 0 and 59.
    val minutes = (totalSeconds % 3_600) / 60
    val seconds = totalSeconds % 60
    return when {
        // Seconds are left out once an hour has passed. For example, 3,725,000 ms is 3725 s, which
        // is 1 h 2 m 5 s, and the result is "1 h 2 m".
        hours > 0 -> "$hours h $minutes m"
        // For example, 65,000 ms gives 0 hours, 1 minute and 5 seconds, so the result is "1 m 5
        // s".
        minutes > 0 -> "$minutes m $seconds s"
        else -> "$seconds s"
    }
}
