/*
 * Renders a scrollable cost dashboard that turns MCP tool-call metrics into estimated token counts
 * and dollar costs. The metrics flow supplies a live session snapshot, and each change in its call
 * count triggers a re-read of the persisted lifetime snapshot. A session/all-time toggle picks
 * which of the two becomes the display snapshot. Tokens summed from that snapshot are split by the
 * input/output slider and priced at the selected model's per-million rates. Every card, banner and
 * breakdown below reads those figures, and both CSV exports go through exportCsv, which copies to
 * the clipboard and then shows a snackbar.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.mcp.McpLifetimeSnapshot
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.cost.AiSpendLedgerSection
import com.seldaro.ai.ui.screens.cost.BudgetAlertBanner
import com.seldaro.ai.ui.screens.cost.CostProjectionCard
import com.seldaro.ai.ui.screens.cost.CostTipsCard
import com.seldaro.ai.ui.screens.cost.InputOutputRatioSlider
import com.seldaro.ai.ui.screens.cost.ModelCostBreakdownSection
import com.seldaro.ai.ui.screens.cost.ModelPricingReferenceSection
import com.seldaro.ai.ui.screens.cost.PerToolBreakdownSection
import com.seldaro.ai.ui.screens.cost.PricingModelPicker
import com.seldaro.ai.ui.screens.cost.SavingsSection
import com.seldaro.ai.ui.screens.cost.SubscriptionBanner
import com.seldaro.ai.ui.screens.cost.TeamUsageSection
import com.seldaro.ai.ui.screens.cost.TokenBudgetAlertBanner
import com.seldaro.ai.ui.screens.cost.buildModelCostEntries
import com.seldaro.ai.ui.screens.cost.formatCost
import com.seldaro.ai.ui.screens.cost.formatPricePerMillion
import com.seldaro.ai.ui.screens.cost.formatTokenCount
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Clock
import org.koin.compose.koinInject

/**
 * The only public entry point; it reads all screen state through collectAsState, remember and
 * rememberSaveable, and injects the subscription, org policy and agent view model with Koin, so
 * every derived figure is recomputed on each recomposition.
 */
@Composable
fun CostDashboardScreen(
    mcpMetrics: McpMetrics,
    modifier: Modifier = Modifier,
) {
    // Collected as Compose state, so each new snapshot emitted by the metrics flow recomposes the
    // screen and re-derives every figure below.
    val sessionSnapshot by mcpMetrics.metricsFlow.collectAsState()
    val copyToClipboard = rememberClipboardCopy()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    val subscriptionRepository: SubscriptionRepository = koinInject()
    val subscription by subscriptionRepository.subscription.collectAsState()
    // Any tier other than FREE counts as paid; this flag only decides whether the cost projection
    // card is shown.
    val isPaidTier = subscription.tier != SubscriptionTier.FREE

    // Org policy: budget cap alerts
    val orgPolicyManager: OrgPolicyManager = koinInject()
    // The entitlements are only passed to TokenBudgetAlertBanner and do not feed the cost maths on
    // this screen.
    val planEntitlements by orgPolicyManager.entitlements.collectAsState()

    // ── Pricing model state ────────────────────────────────────────────────
    // Drive pricing from the selected model.
    var pricingModelId by remember { mutableStateOf("claude-sonnet-4-6") }
    // Keyed on the id, so the registry lookup only reruns when the picker changes the selection;
    // an unknown id falls back to the default id.
    val pricingModel = remember(pricingModelId) {
        ModelRegistry.get(pricingModelId) ?: ModelRegistry.get("claude-sonnet-4-6")
    }
    // If neither lookup finds a model, both prices become 0.0 and every cost on the screen reads
    // as zero, while token counts are still shown.
    val inputPricePerM  = pricingModel?.inputPricePerMToken ?: 0.0
    val outputPricePerM = pricingModel?.outputPricePerMToken ?: 0.0

    // ── Session vs all-time (persisted ledger) view ────────────────────────
    // The persistent ledger has no latency percentiles, so the P95 column reads "—"
    // in all-time mode rather than showing a misleading number.
    var showAllTime by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    // Stays null until the first ledger read has completed; while it is null the all-time toggle
    // is hidden and only session figures are shown.
    var lifetime by remember { mutableStateOf<McpLifetimeSnapshot?>(null) }
    // Re-read the persisted ledger whenever the session snapshot ticks (i.e. after each new MCP call).
    LaunchedEffect(sessionSnapshot.totalCalls) { lifetime = mcpMetrics.lifetimeSnapshot() }
    val lifetimeAvailable = lifetime != null
    // Both conditions are required, so a saved showAllTime of true still falls back to session
    // figures until the ledger has been read.
    val effectiveAllTime = showAllTime && lifetimeAvailable
    // The lifetime figures are repacked into the session snapshot type so every section below
    // takes a single type; only the listed fields are carried over, and the non-null checks on
    // lifetime are already satisfied by the enclosing condition.
    val displaySnapshot = if (effectiveAllTime && lifetime != null) {
        McpMetricsSnapshot(
            totalCalls = lifetime!!.totalCalls.toInt(),
            totalSuccesses = lifetime!!.totalSuccesses.toInt(),
            totalFailures = lifetime!!.totalFailures.toInt(),
            successRate = lifetime!!.successRate,
            avgLatencyMs = lifetime!!.avgLatencyMs,
            toolMetrics = lifetime!!.toolMetrics,
        )
    } else sessionSnapshot
    val scopeLabel = if (effectiveAllTime) "all time" else "this session"
    // False in all-time mode; it is passed to the per-tool table so the P95 column is left blank
    // there.
    val hasLatencyDistribution = !effectiveAllTime

    // ── Input/output token ratio (default 80/20) ──────────────────────────
    var inputRatioPercent by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(80) }
    // The slider's whole percent becomes a fraction, and output takes the remainder; for example,
    // 75 gives 0.75 input and 0.25 output.
    val inputRatio = inputRatioPercent / 100.0
    val outputRatio = 1.0 - inputRatio

    // ── Derived token & cost figures ──────────────────────────────────────
    val totalTokens = displaySnapshot.toolMetrics.values.sumOf { it.totalTokenEstimate }
        .toLong()
    // Total tokens are the sum of every tool's token estimate, then split by the ratio with toLong
    // truncation. For example, 2,000,000 tokens at 75% gives 1,500,000 input and 500,000 output.
    // Because each part is truncated, the two can add up to slightly less than the total.
    val inputTokens = (totalTokens * inputRatio).toLong()
    val outputTokens = (totalTokens * outputRatio).toLong()
    // Costs are priced per million tokens. At example rates of 3.0 input and 15.0 output,
    // 1,500,000 input tokens cost 4.5 and 500,000 output tokens cost 7.5, for a total of 12.0.
    val inputCost = (inputTokens / 1_000_000.0) * inputPricePerM
    val outputCost = (outputTokens / 1_000_000.0) * outputPricePerM
    val totalCost = inputCost + outputCost

    // ── Budget alert threshold ────────────────────────────────────────────
    var budgetLimitUsd by remember { mutableStateOf(10.0) }
    var budgetInputText by remember { mutableStateOf("10.00") }
    val parsedBudget = budgetInputText.toDoubleOrNull()
    // Text such as "abc", "0" or "-5" is invalid: the field shows an error, and the banner keeps
    // using the previous limit.
    val budgetIsValid = parsedBudget != null && parsedBudget > 0

    // ── Per-model cost breakdown ──────────────────────────────────────────
    val modelEntries = remember(displaySnapshot, pricingModelId, inputTokens, outputTokens, totalCost) {
        buildModelCostEntries(
            snapshot = displaySnapshot,
            modelId = pricingModelId,
            totalCost = totalCost,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
        )
    }

    // ── Session start (for projection) ────────────────────────────────────
    val agentVm: AgentViewModel = koinInject()
    // The session start is only used by the projection card.
    val sessionStartedAt by agentVm.sessionStartedAt.collectAsState()
    // When the view model has no start time yet, the current time is used, so the projection
    // treats the session as starting now.
    val sessionStartMs = sessionStartedAt?.toEpochMilliseconds()
        ?: Clock.System.now().toEpochMilliseconds()

    // ── Layout ────────────────────────────────────────────────────────────
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AiTheme.colors.canvas,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
        ) {
            // ── 1. Page header ────────────────────────────────────────────
            PageHeader(
                title = "Cost & Savings",
                subtitle = "Track estimated token usage and costs across MCP tool calls.",
            )

            // SubscriptionBanner receives the whole subscription value, including its tier.
            SubscriptionBanner(subscription)
            // This banner reflects org plan entitlements and is independent of the USD threshold
            // typed further down.
            TokenBudgetAlertBanner(planEntitlements)

            // ── 2. Persistent AI Spend Ledger ─────────────────────────────
            AiSpendLedgerSection()

            // ── 2b. Pricing model picker ──────────────────────────────────
            PricingModelPicker(
                selectedModelId = pricingModelId,
                onSelect = { pricingModelId = it },
            )

            // ── 3. Input / output token ratio slider ──────────────────────
            InputOutputRatioSlider(
                inputPercent = inputRatioPercent,
                onChange = { inputRatioPercent = it },
            )

            // ── 4. Budget alert banner ────────────────────────────────────
            BudgetAlertBanner(totalCostUsd = totalCost, budgetLimitUsd = budgetLimitUsd)

            // Budget cap input row
            OutlinedTextField(
                value = budgetInputText,
                onValueChange = { input ->
                    budgetInputText = input
                    input.toDoubleOrNull()?.takeIf { it > 0 }?.let { budgetLimitUsd = it }
                },
                label = { Text("Budget alert threshold (USD)") },
                leadingIcon = { Icon(Icons.Default.NotificationsActive, contentDescription = null) },
                singleLine = true,
                isError = !budgetIsValid,
                supportingText = if (!budgetIsValid) {
                    { Text("Enter a positive number") }
                } else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )

            // ── 5. Token & cost overview ──────────────────────────────────
            SectionLabel(text = "Cost Overview ($scopeLabel)")

            // Session / all-time toggle (shown once the persisted ledger has been read).
            if (lifetimeAvailable) {
                // The toggle row is shown only after the ledger read succeeds, so users cannot
                // switch to a view that has no data.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The selected chip follows effectiveAllTime rather than showAllTime, so the
                    // highlight shows which figures are actually displayed.
                    FilterChip(
                        selected = !effectiveAllTime,
                        onClick = { showAllTime = false },
                        label = { Text("This session") },
                    )
                    FilterChip(
                        selected = effectiveAllTime,
                        onClick = { showAllTime = true },
                        label = { Text("All time (persisted)") },
                    )
                }
            }

            // The "since" phrase is added only when the ledger reports a start greater than zero;
            // otherwise the sentence ends after "restarts".
            Text(
                text = if (effectiveAllTime) {
                    "Every MCP tool call is recorded to a local ledger, so these figures survive " +
                        "restarts" +
                        lifetime?.since?.takeIf { it > 0 }
                            ?.let { " and cover everything since ${formatLedgerStart(it)}" }.orEmpty() +
                        ". P95 latency is not kept for all-time (the ledger stores durations, not " +
                        "percentiles), so that column reads —."
                } else {
                    "These figures cover this app session only and reset on restart. Switch to All " +
                        "time for the persisted ledger; lifetime model spend lives in the Cost & " +
                        "Savings ledger above."
                },
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )

            // Row 1: overall totals
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // The four stat cards share the row equally by weight, and their tooltips name the
                // current scope through scopeLabel.
                CostStat(
                    label = "Total tokens",
                    value = formatTokenCount(totalTokens),
                    icon = Icons.Default.Tag,
                    tooltip = "Estimated tokens across all MCP tool calls ($scopeLabel)",
                    modifier = Modifier.weight(1f),
                )
                CostStat(
                    label = "Input tokens",
                    value = formatTokenCount(inputTokens),
                    icon = Icons.Default.Download,
                    tooltip = "Share of tokens attributed to prompt (input) traffic at the configured ratio",
                    modifier = Modifier.weight(1f),
                )
                CostStat(
                    label = "Output tokens",
                    value = formatTokenCount(outputTokens),
                    icon = Icons.Default.Upload,
                    tooltip = "Share of tokens attributed to generated (output) traffic at the configured ratio",
                    modifier = Modifier.weight(1f),
                )
                CostStat(
                    label = "Est. total cost",
                    value = formatCost(totalCost),
                    icon = Icons.Default.AttachMoney,
                    tooltip = "Input + output cost at the selected model's pricing",
                    modifier = Modifier.weight(1f),
                )
            }

            // Row 2: input/output breakdown
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Each half card shows one side's cost together with the per-million rate that
                // produced it, so the arithmetic can be checked by eye.
                PanelCard(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(AiSpacing.md),
                ) {
                    MetricStat(label = "Input cost", value = formatCost(inputCost))
                    Spacer(Modifier.height(AiSpacing.xs))
                    Text(
                        "at ${formatPricePerMillion(inputPricePerM)}/M tokens",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
                PanelCard(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(AiSpacing.md),
                ) {
                    MetricStat(label = "Output cost", value = formatCost(outputCost))
                    Spacer(Modifier.height(AiSpacing.xs))
                    Text(
                        "at ${formatPricePerMillion(outputPricePerM)}/M tokens",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary,
                    )
                }
            }

            // Cost projection card (free tier, session view only)
            if (!isPaidTier && !effectiveAllTime) {
                // The projection card appears only for free-tier users viewing session figures,
                // because its extrapolation is based on the session start time.
                CostProjectionCard(
                    sessionStartMs = sessionStartMs,
                    sessionCostUsd = totalCost,
                )
            }

            // ── 6. Savings section ────────────────────────────────────────
            SavingsSection(
                snapshot = displaySnapshot,
                totalTokens = totalTokens,
                totalCost = totalCost,
            )

            // ── 6b. Team usage attribution ────────────────────────────────
            TeamUsageSection()

            // ── 7. Per-model cost breakdown ───────────────────────────────
            val modelCsvCallback = remember(copyToClipboard, scope) {
                { csv: String -> exportCsv(copyToClipboard, scope, snackbarHostState, csv) }
            }
            // The section builds the CSV itself and hands the text to the callback; this screen
            // only copies it and shows confirmation.
            ModelCostBreakdownSection(
                entries = modelEntries,
                onExportCsv = modelCsvCallback,
            )

            // ── 8. Per-tool breakdown ─────────────────────────────────────
            val toolCsvCallback = remember(copyToClipboard, scope) {
                { csv: String -> exportCsv(copyToClipboard, scope, snackbarHostState, csv) }
            }
            // The per-tool table receives the raw ratios and prices rather than the totals, so its
            // per-tool costs follow the same slider and model as the overview.
            PerToolBreakdownSection(
                snapshot              = displaySnapshot,
                inputRatio            = inputRatio,
                outputRatio           = outputRatio,
                inputPricePerM        = inputPricePerM,
                outputPricePerM       = outputPricePerM,
                onExportCsv           = toolCsvCallback,
                // Latency percentiles only exist for the in-memory session; the persisted ledger
                // (all-time view) does not keep percentiles, so P95 is blank there.
                hasLatencyDistribution = hasLatencyDistribution,
            )

            // ── 9. Model pricing reference table ──────────────────────────
            ModelPricingReferenceSection()

            // ── 10. Tips ──────────────────────────────────────────────────
            CostTipsCard()

            // ── 11. Pricing assumptions ───────────────────────────────────
            PanelCard(
                modifier = Modifier.fillMaxWidth(),
                title = "Pricing Assumptions",
            ) {
                // Falls back to the raw id when no registry entry was found, so the assumptions
                // line always names something.
                val modelName = pricingModel?.displayName ?: pricingModelId
                // The split is shown as whole percents, for example "75% input / 25% output",
                // matching the ratio used in every calculation above.
                Text(
                    "Model: $modelName · Input: ${formatPricePerMillion(inputPricePerM)}/M · " +
                    "Output: ${formatPricePerMillion(outputPricePerM)}/M · " +
                    "Split: ${inputRatioPercent}% input / ${100 - inputRatioPercent}% output",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                Spacer(Modifier.height(AiSpacing.xs))
                Text(
                    "Costs are attributed to the model you select above. Change it to match your AI client " +
                    "configuration. Actual costs depend on your provider and plan.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

// ── Shared sub-composables ────────────────────────────────────────────────

/** Renders a persisted-ledger "since" epoch as a short, human relative label (no date library). */
private fun formatLedgerStart(epochMs: Long): String {
    // Whole days between now and the ledger start are found by integer division on milliseconds.
    val nowMs = Clock.System.now().toEpochMilliseconds()
    val days = (nowMs - epochMs) / 86_400_000L
    // Checked in order: zero or negative days give "today", 75 days gives "2 months ago" (75 / 30
    // = 2), 400 days gives "a year ago", and 800 days gives "2 years ago" (800 / 365 = 2).
    return when {
        days <= 0 -> "today"
        days == 1L -> "yesterday"
        days < 30 -> "$days days ago"
        days < 365 -> "${days / 30} months ago"
        days < 730 -> "a year ago"
        else -> "${days / 365} years ago"
    }
}

/**
 * Wraps one metric in a padded card with a hover tooltip; the caller supplies the modifier so the
 * four stats in a row can share its width by weight.
 */
@Composable
private fun CostStat(
    label: String,
    value: String,
    icon: ImageVector,
    tooltip: String,
    modifier: Modifier = Modifier,
) {
    PanelCard(
        modifier = modifier,
        contentPadding = PaddingValues(AiSpacing.md),
    ) {
        // The tooltip wraps only the metric inside the card, not the card's padding.
        AiTooltip(text = tooltip) {
            MetricStat(label = label, value = value, icon = icon)
        }
    }
}

// ── CSV export helpers ────────────────────────────────────────────────────

private fun exportCsv(
    copyToClipboard: (String) -> Unit,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    csv: String,
) {
    // The copy happens synchronously in the click handler. The snackbar is launched in the
    // remembered scope because showSnackbar suspends until the message is dismissed, which would
    // otherwise block the callback.
    copyToClipboard(csv)
    scope.launch {
        snackbarHostState.showSnackbar("Cost report copied to clipboard")
    }
}
