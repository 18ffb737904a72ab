package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock
import org.koin.compose.koinInject

@Composable
fun AiSpendLedgerSection(modifier: Modifier = Modifier) {
    val repository = koinInject<AppDataRepository>()
    val calculator = koinInject<SavingsCalculator>()

    var window by remember { mutableStateOf(UsageWindow.MONTH) }
    var loading by remember { mutableStateOf(true) }
    var savings by remember { mutableStateOf<SavingsCalculator.Savings?>(null) }
    var hasAnyCalls by remember { mutableStateOf(false) }

    // Reload the ledger whenever the selected window changes; failures fall back to empty data.
    LaunchedEffect(window) {
        loading = true
        val now = Clock.System.now().toEpochMilliseconds()
        // This counts calls across all time, not just the window, so the empty state can tell "no
        // calls yet" apart from "none in this window". A failed count reads as zero.
        hasAnyCalls = runCatching { repository.countModelCalls() }.getOrDefault(0L) > 0L
        val calls = runCatching {
            val since = window.sinceMillis(now)
            repository.modelCallsSince(since)
        }.getOrDefault(emptyList())
        // A failed query reaches here as an empty list, so errors look the same as having no
        // calls.
        savings = calculator.compute(calls)
        loading = false
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("AI Cost & Savings (actual usage)")

        WindowSwitcher(window, onSelect = { window = it })

        // Copied to a local so the delegated state can be smart-cast to non-null below.
        val result = savings
        when {
            // The spinner shows only before the first result exists; when the window changes, the
            // previous window's figures stay on screen until the new ones replace them.
            loading && result == null ->
                LoadingState(message = "Reading your usage ledger…")
            result != null && !result.isEmpty -> {
                SavingsHero(result, window)
                LocalCloudSplitBar(result)
                BreakdownPanels(result)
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
