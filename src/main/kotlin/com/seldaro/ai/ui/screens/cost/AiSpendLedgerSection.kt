/*
 * Shows how much the app's AI calls cost and how much running locally saved, for a selectable time
 * window. AiSpendLedgerSection gets the repository and SavingsCalculator from Koin. An effect
 * keyed on the window reads the total call count and the calls since the window start, and turns
 * them into one Savings value. That value drives everything below it: the hero figures, the
 * local/cloud bar and the per-model, per-source and per-provider breakdowns, or an empty state
 * when there is nothing to show. Money values are held in minor units and formatted by
 * SavingsCalculator.formatInrMinor.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.TintedPill
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock
import org.koin.compose.koinInject

@Composable
fun AiSpendLedgerSection(modifier: Modifier = Modifier) {
    // Both dependencies come from the Koin container active in this composition.
    val repository = koinInject<AppDataRepository>()
    val calculator = koinInject<SavingsCalculator>()

    // window starts at MONTH and is the effect's key. loading starts true, so the first frame
    // shows the loading state before any data arrives.
    var window by remember { mutableStateOf(UsageWindow.MONTH) }
    var loading by remember { mutableStateOf(true) }
    var savings by remember { mutableStateOf<SavingsCalculator.Savings?>(null) }
    var hasAnyCalls by remember { mutableStateOf(false) }

    // Reload the ledger whenever the selected window changes; failures fall back to empty data.
    LaunchedEffect(window) {
        // Only loading is reset here. savings keeps the previous window's result, so switching
        // windows keeps the old figures on screen until new ones replace them.
        loading = true
        // The current time is read once per load and handed to the window, which computes the
        // start of its range in epoch milliseconds.
        val now = Clock.System.now().toEpochMilliseconds()
        // hasAnyCalls counts every stored call regardless of window. A failing count is treated as
        // zero.
        hasAnyCalls = runCatching { repository.countModelCalls() }.getOrDefault(0L) > 0L
        // Any failure computing the start time or reading calls yields an empty list, which still
        // goes through compute. A failed read is therefore shown the same way as a window with no
        // calls.
        val calls = runCatching {
            val since = window.sinceMillis(now)
            repository.modelCallsSince(since)
        }.getOrDefault(emptyList())
        savings = calculator.compute(calls)
        loading = false
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("AI Cost & Savings (actual usage)")

        // Selecting a chip writes window, which restarts the load effect above.
        WindowSwitcher(window, onSelect = { window = it })

        val result = savings
        // The first branch matches only on the very first load, since later loads keep the earlier
        // result. A non-empty result shows the full ledger even while a reload runs. Everything
        // else falls to the empty state, including an empty result still marked as loading. For
        // example, switching from a busy month to an empty week keeps the month figures until
        // compute returns the empty week, and only then shows the empty state.
        when {
            loading && result == null ->
                LoadingState(label = "Reading your usage ledger…")
            result != null && !result.isEmpty -> {
                SavingsHero(result, window)
                LocalCloudSplitBar(result)
                BreakdownPanels(result)
                // The note names the same frontier reference model used for the savings figure,
                // taken from the result.
                Text(
                    text = "Actual = what your calls really cost (local models are free; cloud priced from published rates). " +
                        "“Saved vs frontier” is an estimate: what the SAME tokens would have cost if every call had run on " +
                        result.frontierReferenceModelName +
                        ". It is a “would have paid” comparison, not money you were charged.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )
            }
            else -> EmptyLedgerState(hasAnyCalls, window)
        }
    }
}

@Composable
private fun WindowSwitcher(selected: UsageWindow, onSelect: (UsageWindow) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip per UsageWindow entry, in declaration order, each labelled by
        // windowSwitcherItemLabel.
        UsageWindow.entries.forEach { w ->
            FilterChip(
                selected = selected == w,
                // Tapping the already selected window does nothing.
                onClick = remember(selected, w, onSelect) { { if (selected != w) onSelect(w) } },
                label = { windowSwitcherItemLabel(w) },
            )
        }
    }
}

// The savings hero: the saved amount, the local-call split and the totals for the window.
@Composable
private fun SavingsHero(s: SavingsCalculator.Savings, window: UsageWindow) {
    PanelCard(Modifier.fillMaxWidth()) { savingsHeroContent(s, window) }
}

/**
 * Content of the savings hero panel, showing the saved amount, the local-call split and the totals.
 */
@Composable
private fun ColumnScope.savingsHeroContent(s: SavingsCalculator.Savings, window: UsageWindow) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Soft brand-tinted badge holding the savings iconography.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(AiRadius.sm))
                    .background(AiGradients.brandWash(0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Savings,
                    contentDescription = null,
                    tint = AiTheme.colors.accent,
                    modifier = Modifier.size(16.dp),
                )
            }
            Text(
                text = "What you saved by running local-first ${window.word}",
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalAlignment = Alignment.Top,
        ) {
            // The three headline stats each take weight 1f, so they split the row width evenly.
            // The middle one is a column with the estimate pill under it.
            MetricStat(
                label = "Actually paid (${window.word})",
                value = SavingsCalculator.formatInrMinor(s.actualCostMinor),
                modifier = Modifier.weight(1f),
            )
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                MetricStat(
                    label = "Saved vs frontier",
                    value = "≈${SavingsCalculator.formatInrMinor(s.savedMinor)}",
                )
                StatusPill(status = AiStatus.Info, label = "est. · vs ${s.frontierReferenceModelName}")
            }
            MetricStat(
                label = "Ran locally (free)",
                value = "${s.localCallPct}%",
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Bolt,
            )
        }

        // Footer line with the call counts split into local and cloud, plus the frontier baseline
        // cost for the same calls.
        Text(
            text = "${s.totalCalls} calls ${window.word} · ${s.localCalls} local, ${s.cloudCalls} cloud · " +
                "would have been ${SavingsCalculator.formatInrMinor(s.frontierBaselineCostMinor)} on ${s.frontierReferenceModelName}",
            color = AiTheme.colors.textTertiary,
            style = AiTheme.type.caption,
        )
    }
}

@Composable
private fun LocalCloudSplitBar(s: SavingsCalculator.Savings) {
    // Returning early for zero calls avoids dividing by zero below; the hero and breakdowns still
    // render.
    if (s.totalCalls == 0L) return
    // The local share is a float ratio, and the cloud share is its remainder rather than
    // cloudCalls divided by the total. For 3 local calls out of 4, the bar is 0.75 green and 0.25
    // accent.
    val localFraction = s.localCalls.toFloat() / s.totalCalls
    val cloudFraction = 1f - localFraction
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(AiRadius.pill))
                .background(AiTheme.colors.panelAlt)
        ) {
            // Compose rejects a non-positive weight, so a segment with no share is left out. With
            // all calls local, only the green box is drawn and it fills the bar.
            if (localFraction > 0f) {
                Box(
                    modifier = Modifier
                        .weight(localFraction)
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(AiTheme.colors.success.fg)
                )
            }
            if (cloudFraction > 0f) {
                Box(
                    modifier = Modifier
                        .weight(cloudFraction)
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(AiTheme.colors.accent)
                )
            }
        }
        // The legend counts come straight from localCalls and cloudCalls.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            LegendDot(color = AiTheme.colors.success.fg, label = "Local · free · ${s.localCalls}")
            LegendDot(color = AiTheme.colors.accent, label = "Cloud · metered · ${s.cloudCalls}")
        }
    }
}

// Small round colour swatch followed by its caption label.
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Box(
            Modifier
                .size(8.dp)
                .clip(RoundedCornerShape(AiRadius.pill))
                .background(color),
        )
        Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    }
}

// Full-width panels breaking the spend down by model, by source and by provider.
@Composable
private fun BreakdownPanels(s: SavingsCalculator.Savings) {
    // The panels are emitted one after another into the caller's Column, so they take its spacing.
    PanelCard(title = "By model", modifier = Modifier.fillMaxWidth()) { breakdownByModel(s) }
    PanelCard(title = "By source", modifier = Modifier.fillMaxWidth()) { breakdownBySource(s) }
    PanelCard(title = "By provider", modifier = Modifier.fillMaxWidth()) { BreakdownPanelsContent(s) }
}

// Panel content listing spend per model; local models are tagged "local", cloud ones by provider id.
@Composable
private fun ColumnScope.breakdownByModel(
    s: SavingsCalculator.Savings,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Rows follow the order of byModel as the calculator returns it; nothing is sorted here.
        for (m in s.byModel) {
            // The tint is chosen by provider id even for local models, and BreakdownRow uses it
            // only for the tag pill.
            BreakdownRow(
                title = m.displayName,
                tintColor = AiPalette.provider(m.providerId),
                tag = if (m.isLocal) "local" else m.providerId,
                calls = m.calls,
                actualMinor = m.actualCostMinor,
                baselineMinor = m.baselineCostMinor,
            )
        }
    }
}

// Panel content listing spend per source, all rows tinted with the theme accent and untagged.
@Composable
private fun ColumnScope.breakdownBySource(
    s: SavingsCalculator.Savings,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        for (src in s.bySource) {
            BreakdownRow(
                title = sourceLabel(src.source),
                tintColor = AiTheme.colors.accent,
                tag = null,
                calls = src.calls,
                actualMinor = src.actualCostMinor,
                baselineMinor = src.baselineCostMinor,
            )
        }
    }
}

// Content of the spend breakdown panel: one row per provider.
@Composable
private fun ColumnScope.BreakdownPanelsContent(s: SavingsCalculator.Savings) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Local providers are tagged "free"; cloud providers carry no tag.
        s.byProvider.forEach { p ->
            BreakdownRow(
                title = p.providerId,
                baselineMinor = p.baselineCostMinor,
                actualMinor = p.actualCostMinor,
                calls = p.calls,
                tag = if (p.isLocal) "free" else null,
                tintColor = AiPalette.provider(p.providerId),
            )
        }
    }
}

// Draws one spend row with its title, optional tag, call count and the
// actual and estimated baseline amounts.
@Composable 
private fun BreakdownRow( title : String , tintColor : Color , tag : String? , calls : Long , actualMinor : Long , baselineMinor : Long ) { 
    // The left column takes all spare width via its weight, which pushes the right-aligned amounts
    // to the row's end.
    Row ( Modifier . fillMaxWidth ( ) , horizontalArrangement = Arrangement . Start , verticalAlignment = Alignment . CenterVertically ) { 
        Column ( Modifier . weight ( 1f ) , verticalArrangement = Arrangement . spacedBy ( AiSpacing . xs ) ) { 
            Row ( verticalAlignment = Alignment . CenterVertically , horizontalArrangement = Arrangement . spacedBy ( AiSpacing . xs ) ) { 
                Text ( title , color = AiTheme . colors . textPrimary , style = AiTheme . type . body ) 
                // tintColor is used only for this pill.
                if ( tag != null ) TintedPill ( tag , tintColor ) 
            } 
            Text ( "$calls calls" , color = AiTheme . colors . textTertiary , style = AiTheme . type . caption ) 
        } 
        Column ( horizontalAlignment = Alignment . End , verticalArrangement = Arrangement . spacedBy ( AiSpacing . xs ) ) { 
            // An actual cost of exactly 0 minor units is drawn in the success colour; any other
            // amount uses the primary text colour.
            Text ( SavingsCalculator . formatInrMinor ( actualMinor ) , 
color = if ( actualMinor == 0L ) AiTheme . colors . success . fg else AiTheme . colors . textPrimary , 
                fontWeight = FontWeight . Medium , style = AiTheme . type . body ) 
            // The baseline is labelled as an estimate, matching the hero's wording.
            Text ( "vs ${SavingsCalculator.formatInrMinor(baselineMinor)} (est.)" , color = AiTheme . colors . textTertiary , style = AiTheme . type . caption ) 
        } 
    } 
}

// Panel shown when the ledger has no calls to list, either at all or in the selected window.
@Composable
private fun EmptyLedgerState(hasAnyCalls: Boolean, window: UsageWindow) {
    PanelCard {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.lg),
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(AiRadius.md))
                    .background(AiGradients.brandWash(0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Savings,
                    contentDescription = null,
                    tint = AiTheme.colors.accent,
                    modifier = Modifier.size(20.dp),
                )
            }
            // hasAnyCalls picks the message. If calls are stored only before the window start, it
            // shows "No AI calls" plus the window word and a hint to widen the range. An empty or
            // unreadable ledger gives the first-use text instead.
            Text(
                if (hasAnyCalls) "No AI calls ${window.word}" else "No AI usage yet",
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
            )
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

@Composable
private fun windowSwitcherItemLabel(w: UsageWindow) {
    Text(w.label)
}

// Maps a ledger source key to its display label; unknown sources are shown as-is.
private fun sourceLabel(source: String): String = when (source.lowercase()) {
    "chat" -> "Chat"
    "agent" -> "Agent runs"
    "completion" -> "Inline completions"
    "mcp" -> "MCP tool calls"
    else -> source
}
