package com.seldaro.ai.ui.screens.cost

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.ToolMetricsSummary
import com.seldaro.ai.ui.screens.ModelCostEntry
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.math.roundToLong

/**
 * Shared formatting helpers and CSV builders used by the cost dashboard and
 * its sub-components.
 *
 * The CSV builders use an explicit "\n" separator rather than a
 * platform-dependent line separator. The numeric helpers avoid locale-dependent
 * format APIs, so the output uses `.` as the decimal separator regardless of
 * the default locale.
 */

@Composable
internal fun costColor(cost: Double): Color {
    val c = AiTheme.colors
    return when {
        cost > 1.0 -> c.danger.fg
        cost > 0.1 -> c.warning.fg
        else -> c.textPrimary
    }
}

internal val narrowLayoutBreakpoint: Dp = 600.dp

/** Default model ID used for pricing lookups. */
internal const val DEFAULT_PRICING_MODEL_ID = "claude-sonnet-4-6"

internal val minTapTarget: Dp = 44.dp

@Composable
internal fun TableHeaderCell(
    text: String,
    modifier: Modifier = Modifier,
    alignEnd: Boolean = false,
) {
    Text(
        text          = text,
        modifier      = modifier,
        color         = AiTheme.colors.textSecondary,
        fontWeight    = FontWeight.Medium,
        textAlign     = if (alignEnd) TextAlign.End else TextAlign.Start,
        maxLines      = 1,
        style         = AiTheme.type.caption,
    )
}

/**
 * Each row ends with '\n' and the trailing one is trimmed away, so an empty list yields only the
 * header with no newline.
 */
internal fun buildCsvString(entries: List<ModelCostEntry>): String = buildString {
    append("Model ID,Display Name,Provider,Input Tokens,Output Tokens,Estimated Cost USD")
    append('\n')
    entries.forEach { e ->
        append("${e.modelId},\"${e.displayName}\",${e.provider},${e.inputTokens},${e.outputTokens},${e.estimatedCostUsd}")
        append('\n')
    }
}.trimEnd()

/**
 * Builds a CSV string of per-tool metrics.
 *
 * [inputRatio] and [outputRatio] split each tool's estimated total tokens into
 * input and output parts for cost calculation, priced with [inputPricePerM] and
 * [outputPricePerM] per million tokens.
 *
 * When [hasLatencyDistribution] is false the `P95 Latency ms` cell is left blank
 * rather than written as `0`. The header keeps its fixed shape either way.
 */
internal fun buildToolCsvString(
    tools: List<ToolMetricsSummary>,
    inputRatio: Double,
    outputRatio: Double,
    inputPricePerM: Double,
    outputPricePerM: Double,
    hasLatencyDistribution: Boolean = true,
): String = buildString {
    append("Tool,Calls,Avg Latency ms,P95 Latency ms,Total Tokens,Estimated Cost USD")
    append('\n')
    tools.forEach { t ->
        val inTok  = (t.totalTokenEstimate * inputRatio).toLong()
        val outTok = (t.totalTokenEstimate * outputRatio).toLong()
        val cost   = (inTok / 1_000_000.0) * inputPricePerM +
                (outTok / 1_000_000.0) * outputPricePerM
        // The blank cell keeps every row at six columns, matching the header.
        val p95 = if (hasLatencyDistribution) t.p95LatencyMs.toString() else ""
        append("\"${t.toolName}\",${t.callCount},${t.avgLatencyMs},$p95,${t.totalTokenEstimate},$cost")
        append('\n')
    }
}.trimEnd()

internal fun formatTokenCount(tokens: Long): String =
    when {
        // Truncates rather than rounds: 1_250_000 → "1.2M", 1_999 → "1.9K". Negative counts fall
        // through to plain digits.
        tokens >= 1_000_000L -> "${tokens / 1_000_000}.${(tokens % 1_000_000) / 100_000}M"
        tokens >= 1_000L     -> "${tokens / 1_000}.${(tokens % 1_000) / 100}K"
        else                  -> tokens.toString()
    }

/**
 * Formats a USD cost to 4 decimal places; non-negative costs below 0.0001
 * are shown as "$0.00".
 */
internal fun formatCost(cost: Double): String {
    // Tiny negative costs skip this branch and round instead, so -0.00004 becomes "$0.0000".
    if (cost >= 0.0 && cost < 0.0001) return "$0.00"

    // Round to ten-thousandths (cents-of-cent granularity) and format without
    // touching String.format / %, so the output is locale-independent.
    val tenThousandths = (cost * 10_000.0).roundToLong()
    // The sign is split off because for -0.5 the quotient a / 10_000 is 0 and the remainder would
    // be negative, losing the "-".
    val negative = tenThousandths < 0L
    val a = if (negative) -tenThousandths else tenThousandths
    val sign = if (negative) "-" else ""
    // For example, 1.23456 → 12346 → "$1.2346", and -0.5 → "-$0.5000".
    return "${sign}\$${a / 10_000}.${(a % 10_000).toString().padStart(4, '0')}"
}

/**
 * Formats a per-1M-token price, treating zero as "Free".
 * Cents-precision and locale-independent (see [formatCost]).
 */
internal fun formatPricePerMillion(price: Double): String {
    // Negative prices also show as "Free".
    if (price <= 0.0) return "Free"
    val cents = (price * 100.0).roundToLong()
    val dollars = cents / 100
    val centsPart = cents % 100
    // Pads a single-digit remainder, so 2.05 → "$2.05" rather than "$2.5".
    val centsStr = if (centsPart < 10L) "0$centsPart" else "$centsPart"
    return "\$$dollars.$centsStr"
}

/** Compact context-window label, e.g. 200000 → "200K", 1000000 → "1M". */
internal fun formatContextWindow(tokens: Int): String =
    when {
        tokens >= 1_000_000 -> "${tokens / 1_000_000}M"
        // Truncates: 1_500_000 → "1M", 1_999 → "1K".
        tokens >= 1_000     -> "${tokens / 1_000}K"
        else                 -> "$tokens"
    }

/** Formats a millisecond duration as a compact h/m/s string. */
internal fun formatDuration(ms: Long): String {
    // Sub-second time is dropped, so anything under 1000 ms shows "0s". In the hours case seconds
    // are omitted: 3_725_000 ms → "1h 2m".
    val totalSeconds = ms / 1_000
    val hours   = totalSeconds / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    val seconds = totalSeconds % 60
    return when {
        hours   > 0L -> "${hours}h ${minutes}m"
        minutes > 0L -> "${minutes}m ${seconds}s"
        else         -> "${seconds}s"
    }
}
