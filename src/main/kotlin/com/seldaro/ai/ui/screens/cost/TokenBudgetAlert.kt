/*
 * Shows a warning or danger banner when the reconciled monthly token quota reports a budget level,
 * and draws nothing otherwise.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.policy.EntitlementSummary
import com.seldaro.ai.policy.TokenBudgetLevel
import com.seldaro.ai.policy.reconcileTokenQuota
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner

/** Shared banner that warns when the account is near or at its monthly hosted-AI token cap. */
@Composable
fun TokenBudgetAlertBanner(
    summary: EntitlementSummary?,
    modifier: Modifier = Modifier,
    subscription: Subscription? = null,
) {
    // With no summary, or when the reconciled quota has no level, the composable returns without
    // drawing a banner.
    val s = summary ?: return
    val quota = reconcileTokenQuota(s, true, subscription)
    val level = quota.level ?: return
    // formatTokenCount truncates rather than rounds, so 1,250,000 used tokens appear as "1.2M".
    val used = formatTokenCount(quota.used)
    val cap  = formatTokenCount(quota.limit)
    val pct  = quota.percent
    // A blank plan name falls back to generic wording in the message.
    val plan = s.planName.ifBlank { "your plan" }
    // Each level pairs its message with a banner status, and without an else branch every level
    // needs its own case here.
    val (message, status) = when (level) {
        TokenBudgetLevel.Approaching -> "AI token budget $pct% used — $used of $cap this month on $plan. Hosted requests stop when the cap is reached; local models and your own API keys are unaffected." to AiStatus.Warning
        TokenBudgetLevel.Exhausted -> "AI token budget exhausted — $used of $cap this month on $plan. Hosted requests will be refused until the budget resets or the plan is raised; local models and your own API keys keep working." to AiStatus.Danger
    }
    ErrorBanner(message, modifier, status = status)
}
