/*
 * Three independent composables for a cost screen. CostProjectionCard turns the current session's
 * cost and wall-clock elapsed time into an hourly rate and scales it to a day and a month.
 * BudgetAlertBanner compares a total cost against a limit and shows at most one banner, choosing
 * its severity by how much of the limit has been used. InputOutputRatioSlider holds no state of
 * its own: the caller owns the percentage and receives each change through onChange.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock

/**
 * Shows a simple linear cost projection based on session elapsed time vs current cost.
 * - Calculates $/hr from current session data
 * - Projects daily (×24) and monthly (×30) costs as a linear extrapolation
 *
 * Returns nothing (composable no-op) when there is no session data yet.
 */
@Composable
internal fun CostProjectionCard(
    sessionStartMs: Long,
    sessionCostUsd: Double,
) {
    // A cost of zero or below renders nothing, so the card appears only once some spending has
    // been recorded.
    if (sessionCostUsd <= 0.0) return

    // The clock is read during composition, so the projection refreshes only when the caller
    // recomposes; elapsed time is not tracked in state here.
    val nowMs = Clock.System.now().toEpochMilliseconds()
    val elapsedMs = nowMs - sessionStartMs
    val elapsedHours = elapsedMs / 3_600_000.0
    // Under 0.001 h (3.6 s) the card is skipped. This also covers a start time in the future,
    // where elapsed time is negative, and avoids inflated rates from dividing by a tiny interval.
    if (elapsedHours < 0.001) return

    // Example: $0.50 over 30 minutes (0.5 h) gives $1.00/hr, $24.00 projected daily and $720.00
    // projected monthly.
    val costPerHour = sessionCostUsd / elapsedHours
    val projectedDaily = costPerHour * 24.0
    val projectedMonthly = projectedDaily * 30.0

    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Cost Projection",
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalAlignment = Alignment.Top,
        ) {
            AiTooltip(
                "Linear extrapolation: ${formatCost(sessionCostUsd)} spent over ${formatDuration(elapsedMs)} this session, scaled to 24 hours",
            ) {
                MetricStat(label = "Projected daily", value = formatCost(projectedDaily))
            }
            AiTooltip("Projected daily cost scaled to a 30-day month") {
                MetricStat(label = "Projected monthly", value = formatCost(projectedMonthly))
            }
        }
        Spacer(Modifier.height(AiSpacing.md))
        Text(
            text = "Based on ${formatCost(sessionCostUsd)} over ${formatDuration(elapsedMs)} this session.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/**
 * Budget alert banner — shown when cost reaches 80% or 100% of an optional budget limit.
 * A limit of 0 or less means "no limit".
 */
@Composable
internal fun BudgetAlertBanner(
    totalCostUsd: Double,
    budgetLimitUsd: Double,
) {
    if (budgetLimitUsd <= 0.0) return
    // The guard above ensures the divisor is positive, so the ratio is the fraction of the limit
    // already spent.
    val ratio = totalCostUsd / budgetLimitUsd
    // Branches are tested in order, so an overrun shows only the Danger banner, and a ratio below
    // 0.8 renders nothing. Example: $9 of $10 gives 0.9 and a Warning; $10 of $10 gives 1.0 and
    // Danger.
    when {
        ratio >= 1.0 ->
            ErrorBanner(
                message = "Budget limit exceeded (${formatCost(totalCostUsd)} of ${formatCost(budgetLimitUsd)} used)",
                status = AiStatus.Danger,
            )
        ratio >= 0.8 ->
            ErrorBanner(
                message = "Approaching budget limit (${formatCost(totalCostUsd)} of ${formatCost(budgetLimitUsd)} used)",
                status = AiStatus.Warning,
            )
    }
}

/**
 * A slider control letting users set the input/output token ratio.
 * Drives [inputPercent] (0–100); the output share is derived as 100 − input.
 */
@Composable
internal fun InputOutputRatioSlider(
    inputPercent: Int,
    onChange: (Int) -> Unit,
) {
    // The thumb position comes only from inputPercent, so the caller must store the value sent to
    // onChange and pass it back, or the slider will not move.
    val outputPercent = 100 - inputPercent
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Input / Output Ratio",
        titleTrailing = {
            Text(
                "$inputPercent% in · $outputPercent% out",
                style = AiTheme.type.numeric,
                color = AiTheme.colors.textSecondary,
            )
        },
    ) {
        // 99 steps between 0 and 100 give one stop per whole percent. toInt truncates the float,
        // and coerceIn keeps the reported value within 0..100.
        Slider(
            value = inputPercent.toFloat(),
            onValueChange = { onChange(it.toInt().coerceIn(0, 100)) },
            steps = 99,
            valueRange = 0f..100f,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minTapTarget),
        )
        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = "How your tool-call traffic splits between prompt (input) tokens and generated (output) tokens. Defaults to 80/20 — adjust to match your actual mix.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}
