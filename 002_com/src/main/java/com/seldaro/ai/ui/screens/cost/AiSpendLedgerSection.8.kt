package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Panel shown when the ledger has no calls to list, either at all or in the selected window.
@Composable
private fun EmptyLedgerState(hasAnyCalls: Boolean, window: UsageWindow) {
    PanelCard {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.lg),
        ) {
            // A 20dp icon centred in a 40dp tile leaves 10dp of tinted wash on each side.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(AiRadius.md))
                    .background(AiGradients.brandWash(0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so it has no content description. The headline text
                // already states the empty condition.
                Icon(
                    imageVector = Icons.Default.Savings,
                    contentDescription = null,
                    tint = AiTheme.colors.accent,
                    modifier = Modifier.size(20.dp),
                )
            }
            // hasAnyCalls separates an empty selected window from having no history at all. Only
            // the first case appends window.word, so the headline reads "No AI calls " followed by
            // that word.
            Text(
                if (hasAnyCalls) "No AI calls ${window.word}" else "No AI usage yet",
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
            )
            // The body text follows the same branch as the headline. When calls exist elsewhere,
            // it suggests a wider range. When there are none at all, it explains how calls get
            // recorded.
            Text(
                if (hasAnyCalls)
                    "Nothing ran in this window. Try a wider range, or start a chat — every call is metered so your savings show up here."
                else
                    "Start a chat, run an agent, or use inline completions — Nimbo Assist runs local models for free by default, and you'll see here exactly how much you saved versus frontier-token tools.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
    }
}
