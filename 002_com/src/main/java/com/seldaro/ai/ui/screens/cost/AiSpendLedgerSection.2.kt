package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing

@Composable
private fun WindowSwitcher(selected: UsageWindow, onSelect: (UsageWindow) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip per UsageWindow, in declaration order. The click lambda is remembered against
        // selected, w and onSelect, so it is rebuilt whenever any of them changes and never calls
        // a stale onSelect.
        UsageWindow.entries.forEach { w ->
            FilterChip(
                selected = selected == w,
                // Tapping the already selected window does nothing.
                onClick = remember(selected, w, onSelect) { { if (selected != w) onSelect(w) } },
                label = { Text(windowLabel(w, LocalStrings.current), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
    }
}

@Composable
private fun SavingsHero(s: SavingsCalculator.Savings, window: UsageWindow) {
    PanelCard(Modifier.fillMaxWidth()) {
        // Kotlin's uppercase() ignores the device locale.
        Text(
            text = LocalStrings.current.ledgerSavedTitle.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val saved = Money.read(s.saved)
        // The large amount is held to one line, so a long value is cut with an ellipsis instead of
        // wrapping.
        Text(
            text = saved,
            style = MaterialTheme.typography.displaySmall,
            color = SavingsInkPrimary,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        // The preRate amount is drawn struck through beneath the saved figure. Unlike that figure,
        // it has no line limit and may wrap.
        Text(
            text = Money.read(s.preRate),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
            textDecoration = TextDecoration.LineThrough,
            modifier = Modifier.padding(top = 2.dp),
        )
        Text(
            text = windowLabel(window, LocalStrings.current),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
