/*
 * Shows a workspace usage panel once the user is authenticated and the policy manager reports a
 * successful fetch. It then loads aggregated usage rows from OrgPolicyManager.fetchUsage for the
 * chosen grouping. The grouping chips and the retry action both change keys of a LaunchedEffect,
 * which reruns the fetch and updates the loading, error and row state read by the panel. When
 * entitlements carry a positive monthly token allowance, a budget meter sits above the results.
 * TeamUsageTable lays out header and data rows on shared column weights, and TableNumberCell
 * right-aligns the numeric cells.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.LocalIsAuthenticated
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.policy.OrgUsageRow
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.UsageMeter
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.compose.koinInject

// Team usage section.
//
// Renders a "Team Usage" panel with a group-by selector (model / user), a monthly token
// meter at the top when the entitlements carry a monthly token budget, and a table of
// aggregated usage rows.
//
// The section only renders once the user is authenticated and OrgPolicyManager has
// fetched the policy successfully.

@Composable
fun TeamUsageSection(modifier: Modifier = Modifier) {
    val isAuthenticated = LocalIsAuthenticated.current
    val policyManager: OrgPolicyManager = koinInject()
    val hasFetchedSuccessfully by policyManager.hasFetchedSuccessfully.collectAsState()
    val entitlements by policyManager.entitlements.collectAsState()

    // This return comes before the remember calls, so the states below are only created once the
    // gate passes. If the gate closes later, those states leave composition and start again from
    // their defaults when it reopens.
    if (!isAuthenticated || !hasFetchedSuccessfully) return

    // The key passed to fetchUsage; the chips only ever set it to "model" or "user".
    var groupBy by remember { mutableStateOf("model") }
    var rows by remember { mutableStateOf<List<OrgUsageRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    // A counter with no meaning of its own. The retry button increments it, which changes an
    // effect key and restarts the fetch with the same groupBy.
    var refreshKey by remember { mutableStateOf(0) }

    // When either key changes, the running fetch coroutine is cancelled and a new one starts, so
    // switching chips quickly leaves only the latest request updating the state.
    LaunchedEffect(groupBy, refreshKey) {
        isLoading = true
        error = null
        val result = policyManager.fetchUsage(groupBy)
        // On failure, rows keep their previous value, but error is now set, so the branch order
        // below shows the banner instead of those stale rows. On success, error stays null because
        // it was cleared at the start.
        result.onSuccess { rows = it }
        // A throwable without a message falls back to a fixed text, so the banner always has
        // something to show.
        result.onFailure { error = it.message ?: "Could not load team usage" }
        isLoading = false
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        SectionLabel(text = "Team Usage")
        PanelCard(
            modifier = Modifier.fillMaxWidth(),
            title = "Workspace AI usage",
            titleTrailing = {
                listOf("model" to "By model", "user" to "By user").forEach { (key, label) ->
                    FilterChip(
                        selected = groupBy == key,
                        onClick = { groupBy = key },
                        label = { androidx.compose.material3.Text(label, style = AiTheme.type.caption) },
                        modifier = Modifier.height(28.dp),
                    )
                }
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                val currentEntitlements = entitlements
                // A zero or negative allowance hides the meter. For example, aiMonthlyTokens of 0
                // shows nothing, while 500000 with 120000 used renders the meter with both numbers
                // formatted in its label.
                if (currentEntitlements != null && currentEntitlements.aiMonthlyTokens > 0L) {
                    UsageMeter(
                        label = "Monthly token budget",
                        used = currentEntitlements.tokensUsedThisMonth,
                        limit = currentEntitlements.aiMonthlyTokens,
                        valueLabel = "${formatTokenCount(currentEntitlements.tokensUsedThisMonth)} / ${formatTokenCount(currentEntitlements.aiMonthlyTokens)}",
                    )
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }

                when {
                    // Branch order matters here. Loading wins over a leftover error or old rows,
                    // and an error wins over rows, so a failed refetch never shows data from an
                    // earlier grouping.
                    isLoading -> LoadingState()
                    error != null -> ErrorBanner(
                        message = "Team usage unavailable: $error",
                        onRetry = { refreshKey++ },
                    )
                    // Both null (nothing loaded yet) and an empty list show the empty-state text.
                    // The else branch is only reached with non-empty rows; orEmpty there only
                    // satisfies the nullable type of the delegated state.
                    rows.isNullOrEmpty() -> {
                        androidx.compose.material3.Text(
                            text = "No gateway usage recorded for your workspace yet.",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                    else -> TeamUsageTable(rows = rows.orEmpty(), groupBy = groupBy)
                }
            }
        }
    }
}

@Composable
private fun TeamUsageTable(rows: List<OrgUsageRow>, groupBy: String) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The header weights of 2, 1, 1, 1, 1 match the data row weights below, so the columns
            // line up. The first header's text follows the current grouping.
            TableHeaderCell(if (groupBy == "user") "User" else "Model", modifier = Modifier.weight(2f))
            TableHeaderCell("Requests", modifier = Modifier.weight(1f), alignEnd = true)
            TableHeaderCell("Tokens in", modifier = Modifier.weight(1f), alignEnd = true)
            TableHeaderCell("Tokens out", modifier = Modifier.weight(1f), alignEnd = true)
            TableHeaderCell("Cost", modifier = Modifier.weight(1f), alignEnd = true)
        }
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
        // costMicros is divided by one million to get dollars before formatCost; for example,
        // 2_500_000 micros becomes 2.5.
        rows.forEach { row ->
            val costUsd = row.costMicros / 1_000_000.0
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // A blank key is shown as "(unknown)". Long keys are cut to one line with an
                // ellipsis so that every row keeps the same height.
                androidx.compose.material3.Text(
                    text = row.key.ifBlank { "(unknown)" },
                    modifier = Modifier.weight(2f),
                    color = AiTheme.colors.textPrimary,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AiTheme.type.body,
                )
                TableNumberCell(row.requests.toString(), modifier = Modifier.weight(1f))
                TableNumberCell(formatTokenCount(row.inputTokens), modifier = Modifier.weight(1f))
                TableNumberCell(formatTokenCount(row.outputTokens), modifier = Modifier.weight(1f))
                TableNumberCell(formatCost(costUsd), modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun TableNumberCell(text: String, modifier: Modifier = Modifier) {
    // End alignment and a single line keep the numbers right-aligned in their columns, under
    // headers that are passed alignEnd = true.
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = AiTheme.colors.textPrimary,
        style = AiTheme.type.numeric,
        textAlign = androidx.compose.ui.text.style.TextAlign.End,
        maxLines = 1,
    )
}
