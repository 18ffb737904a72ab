/*
 * Shows the organization's plan usage and AI governance policy as read-only settings cards. The
 * data comes from an OrgPolicyManager injected through Koin. Its policy and entitlements streams
 * are collected as Compose state, so the section recomposes whenever either one changes. Each
 * non-null value is passed to its own private card composable, and the cards render text and
 * meters without any callbacks.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.policy.EntitlementSummary
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.UsageMeter
import com.seldaro.ai.ui.screens.cost.formatTokenCount
import com.seldaro.ai.ui.screens.cost.TokenBudgetAlertBanner
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.core.feature.aigateway.model.AiOrgPolicy
import org.koin.compose.koinInject

/**
 * The organization section of the AI settings. Renders:
 *  - a read-only **plan & entitlements** card with seat and AI-token usage meters and the
 *    token-budget alert banner, and
 *  - the **AI governance policy** (model/provider allowlists, local-only mode), shown read-only
 *    when present.
 * Renders nothing when neither is available.
 */
@Composable
fun OrgPolicySection(modifier: Modifier = Modifier) {
    val policyManager: OrgPolicyManager = koinInject()
    val policy = policyManager.policy.collectAsState().value
    // An entitlement summary whose hasData is false is turned into null here, so it counts as not
    // loaded both for the early return and for whether its card appears.
    val ent = policyManager.entitlements.collectAsState().value?.takeIf { it.hasData }

    // When this returns early, even the "Organization" label is skipped.
    if (policy == null && ent == null) return // nothing loaded — show nothing

    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl),
        modifier = modifier.fillMaxWidth(),
    ) {
        SectionLabel(text = "Organization")
        // The two cards are independent, so either one can appear alone, with entitlements always
        // placed above the policy.
        ent?.let { EntitlementsCard(it) }
        policy?.let { GovernancePolicyCard(it) }
    }
}

// "Plan & Entitlements" card: header with the plan pill; then the token-budget alert banner,
// seat usage and AI-token usage meters.
@Composable
private fun EntitlementsCard(ent: EntitlementSummary) {
    PanelCard(
        Modifier.fillMaxWidth(),
        title = "Plan & Entitlements",
        titleTrailing = {
            if (ent.planName.isNotBlank()) StatusPill(ent.planName, AiStatus.Info)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // The banner is composed on every render and receives the whole summary; whether it
            // shows anything is decided inside it.
            TokenBudgetAlertBanner(summary = ent)

            // A seat limit of zero or below skips the meter. For example, seatLimit 10 with
            // currentSeats 3 draws a meter labelled "3 / 10", with both values widened to Long for
            // UsageMeter.
            if (ent.seatLimit > 0) {
                UsageMeter(
                    label = "Seats",
                    used = ent.currentSeats.toLong(),
                    limit = ent.seatLimit.toLong(),
                    valueLabel = "${ent.currentSeats} / ${ent.seatLimit}",
                )
            }
            if (ent.aiMonthlyTokens > 0) {
                // The formatted strings are used only in the label, while the meter itself gets
                // the raw Long counts.
                val used = formatTokenCount(ent.tokensUsedThisMonth)
                val cap = formatTokenCount(ent.aiMonthlyTokens)
                UsageMeter(
                    label = "AI tokens this month",
                    used = ent.tokensUsedThisMonth,
                    limit = ent.aiMonthlyTokens,
                    valueLabel = "$used / $cap",
                )
            }
            // The caption needs both limits to be exactly zero. If only one limit is zero, just
            // the other meter is shown and no caption appears.
            if (ent.seatLimit == 0 && ent.aiMonthlyTokens == 0L) {
                Text(
                    "Unlimited seats and AI usage on your plan.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

// "AI Governance Policy" card: the governance allowlists and local-only mode, read-only.
@Composable
private fun GovernancePolicyCard(policy: AiOrgPolicy) {
    PanelCard(
        Modifier.fillMaxWidth(),
        title = "AI Governance Policy",
        titleTrailing = {
            if (policy.localOnlyMode) {
                // This pill repeats the "Enforced" state of the local-only row below, so it shows
                // in the card header.
                StatusPill("Local only", AiStatus.Warning, icon = Icons.Default.Lock)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            // A null allowlist reads "All models", and a list is shown only as a count with a
            // plural suffix. For example, 1 gives "1 model permitted", while 3 gives "3 models
            // permitted", and an empty list gives "0 models permitted".
            KeyValueRow(
                key = "Model allowlist",
                value = policy.modelAllowlist?.let {
                    "${it.size} model${if (it.size == 1) "" else "s"} permitted"
                } ?: "All models",
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            KeyValueRow(
                key = "Provider allowlist",
                value = policy.providerAllowlist?.joinToString(", ")?.ifBlank { "None" } ?: "All providers",
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            KeyValueRow(
                key = "Local-only mode",
                value = if (policy.localOnlyMode) "Enforced" else "Off",
                valueColor = if (policy.localOnlyMode) AiTheme.colors.warning.fg else AiTheme.colors.textPrimary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null content description because it is decorative, and the
                // caption next to it carries the meaning.
                Icon(Icons.Default.Lock, null, Modifier.size(11.dp), tint = AiTheme.colors.textTertiary)
                Text(
                    "Managed by your organization",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )
            }
        }
    }
}
