/*
 * Renders the cost screen's subscription banner, a savings estimate panel and a card of tool usage
 * tips, all built from the shared Ai theme components. SubscriptionBanner turns a Subscription
 * into a one-line usage message and hides itself when the subscription still holds its default
 * values. SavingsSection scales the supplied token total and cost by a fixed multiplier to form a
 * "without" figure. It subtracts the real values to get the savings and passes the three results
 * to the private SavingsTile. CostTipsCard stacks four fixed CostTip rows inside a PanelCard. None
 * of these composables keeps its own state; everything they show comes from their parameters, the
 * theme and the fixed text.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone

/**
 * Banner showing subscription tier and monthly token usage.
 * Only shows when subscription data has actual meaningful values
 * (a non-free tier, or any non-zero allowance or usage).
 */
@Composable
fun SubscriptionBanner(subscription: Subscription) {
    // Skip banner entirely for default/zero subscription data (pristine state)
    val isPristine = subscription.monthlyTokenAllowance == 0L
        && subscription.tokensUsedThisMonth == 0L
        && subscription.tier == SubscriptionTier.FREE
    // The banner is skipped only when all three defaults hold at once. A non-FREE tier, or any
    // non-zero allowance or usage, is enough to show it.
    if (isPristine) return

    // This flag decides two things below: the warning status and the extra "exceeded" sentence.
    val isOverLimit = subscription.isOverLimit
    val usedText = formatTokenCount(subscription.tokensUsedThisMonth)
    val allowanceText = formatTokenCount(subscription.monthlyTokenAllowance)
    // The message always has the tier name plus the formatted used and allowance counts. The final
    // sentence is added only when the subscription is over its limit.
    val message = buildString {
        append(subscription.tier.displayName)
        append(" — ")
        append(usedText)
        append(" tokens used of ")
        append(allowanceText)
        append(" / month")
        if (isOverLimit) {
            append(". Monthly allowance exceeded.")
        }
    }

    // Upgrade action for the free tier only.
    val isFree = subscription.tier == com.seldaro.ai.auth.SubscriptionTier.FREE
    // The handler is read during composition so the click lambda can capture it. A FREE tier gets
    // here only if its allowance or usage is non-zero, because of the early return above.
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the banner take all the width left over after the optional button.
        ErrorBanner(
            message = message,
            modifier = Modifier.weight(1f),
            status = if (isOverLimit) AiStatus.Warning else AiStatus.Info,
        )
        if (isFree) {
            SecondaryButton(
                text = "Upgrade",
                onClick = { uriHandler.openUri("https://billing.example") },
                size = AiButtonSize.Compact,
            )
        }
    }
}

@Composable
fun SavingsSection(
    snapshot: McpMetricsSnapshot,
    totalTokens: Long,
    totalCost: Double
) {
    // Estimate: without Seldaro AI, AI models would need to read ~8x more tokens
    // on average (full file reads vs chunks).
    val withoutSeldaroMultiplier = 8.0
    // Example: with totalTokens 10,000 and totalCost 0.50, tokensWithout is 80,000 and costWithout
    // is 4.00. That gives saved values of 70,000 tokens and 3.50. toLong truncates the token
    // product toward zero.
    val tokensWithout = (totalTokens * withoutSeldaroMultiplier).toLong()
    val costWithout = totalCost * withoutSeldaroMultiplier
    val savedTokens = tokensWithout - totalTokens
    val savedCost = costWithout - totalCost
    // With the multiplier fixed at 8, any positive cost gives 7/8 × 100 = 87.5, which truncates to
    // 87. A zero or negative cost skips the division and reports 0.
    val savingsPercent = if (costWithout > 0) (savedCost / costWithout * 100).toLong() else 0L
    snapshot.toolMetrics.size

    SectionLabel(text = "Savings Estimate")

    // The column separates the tile row from the explanatory caption with large spacing.
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            // All three tiles have weight 1, so they split the row width equally whatever their
            // text length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.Top
            ) {
                // The estimated figures carry a "~" prefix. The measured "With" tile below does
                // not.
                SavingsTile(
                    label = "Without Seldaro AI",
                    tokens = "~${formatTokenCount(tokensWithout)} tokens",
                    cost = "~${formatCost(costWithout)}",
                    detail = "Sending full files to AI",
                    tone = AiTheme.colors.danger,
                    modifier = Modifier.weight(1f)
                )
                SavingsTile(
                    label = "With Seldaro AI",
                    tokens = "${formatTokenCount(totalTokens)} tokens",
                    cost = formatCost(totalCost),
                    detail = "Indexed symbols, chunks, structure",
                    tone = AiTheme.colors.success,
                    modifier = Modifier.weight(1f)
                )
                // This tile's token and cost values are the differences computed above, so they
                // show zero when the inputs are zero.
                SavingsTile(
                    label = "You Save",
                    tokens = "~${formatTokenCount(savedTokens)} tokens",
                    cost = "~${formatCost(savedCost)}",
                    detail = "~$savingsPercent% reduction",
                    tone = AiTheme.colors.info,
                    modifier = Modifier.weight(1f)
                )
            }

            // The caption is fixed text and does not depend on the snapshot or the totals.
            Text(
                text = "Seldaro AI's pre-indexed code intelligence (symbols, chunks, " +
                    "structure, call graphs) means AI models receive precisely the " +
                    "context they need — not entire files. Tools like get_file_structure " +
                    "(~95% savings), get_chunk (~90% savings), and search_symbols " +
                    "(avoids file reads entirely) dramatically reduce token usage.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary
            )
        }
    }
}

/**
 * Stacks label, tokens, cost and detail in a tinted box. The tone supplies the background, border
 * and accent text colours, while the token line always uses the primary text colour.
 */
@Composable
private fun SavingsTile(
    label: String,
    tokens: String,
    cost: String,
    detail: String,
    tone: StatusTone,
    modifier: Modifier = Modifier
) {
    val tileShape = RoundedCornerShape(AiRadius.sm)
    // The clip comes before the background so the fill follows the rounded corners. The border
    // reuses the same shape so its outline matches.
    Column(
        modifier = modifier
            .clip(tileShape)
            .background(tone.bg)
            .border(AiRadius.hairline, tone.border, tileShape)
            .padding(AiSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        Text(
            text = label,
            style = AiTheme.type.caption,
            fontWeight = FontWeight.Medium,
            color = tone.fg
        )
        Text(
            text = tokens,
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textPrimary
        )
        Text(
            text = cost,
            style = AiTheme.type.numeric,
            color = tone.fg
        )
        Text(
            text = detail,
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary
        )
    }
}

// ── Cost Tips Card ──────────────────────────────────────────────────────

@Composable
fun CostTipsCard(modifier: Modifier = Modifier) {
    // The second argument is the card's title. The four tips are placed in the card's content slot
    // in the order written.
    PanelCard(modifier.fillMaxWidth(), "Cost Optimization Tips") {
        CostTip(
            icon = Icons.Default.Speed,
            title = "Use search_codebase first",
            description = "Search before reading files to find relevant chunks instead of entire files."
        )
        CostTip(
            icon = Icons.Default.TrendingUp,
            title = "Use get_file_structure",
            description = "Get lightweight symbol maps instead of reading entire files when you need structure."
        )
        CostTip(
            icon = Icons.Default.AttachMoney,
            title = "Batch with get_chunks_bulk",
            description = "Retrieve multiple chunks in one call instead of individual get_chunk calls."
        )
        CostTip(
            icon = Icons.Default.CheckCircle,
            title = "Check recommendations",
            description = "Review the AI-generated cost recommendations for personalized savings tips."
        )
    }
}

/**
 * Shows one tip as an accent-tinted icon next to a bold title and a secondary description. The
 * title doubles as the icon's content description, so assistive tools announce the same text.
 */
@Composable
fun CostTip(
    icon: ImageVector,
    title: String,
    description: String
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.Top
    ) {
        Icon(icon, contentDescription = title, tint = AiTheme.colors.accent, modifier = Modifier.size(18.dp))
        // The 2 dp gap keeps the title and its description visually grouped, tighter than the
        // row's spacing.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(text = description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
    }
}
