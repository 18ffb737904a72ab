/*
 * Draws a context entry either as a standalone card or as a row on a timeline. Both forms share a
 * badge row (scope, category, shortened id) and a tag row that is skipped when there are no tags.
 * The timeline row measures its text column and feeds that height back as state to size the gutter
 * canvas. As a result, its first frame draws the gutter at the minimum height and a later
 * recomposition stretches it.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.ContextEntry
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Card form of an entry, with content cut to four lines where the timeline cuts it to three.
 */
@Composable
fun EntryCard(entry: ContextEntry, modifier: Modifier = Modifier) {
    PanelCard(modifier.fillMaxWidth(), contentPadding = PaddingValues(AiSpacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            EntryBadgeRow(entry)
            Text(
                entry.content,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                maxLines = 4,
            )
            EntryTagsRow(entry.tags)
        }
    }
}

/** A row on the timeline, with a dot and vertical stem. */
@Composable
fun TimelineEntryRow(entry: ContextEntry, modifier: Modifier = Modifier) {
    val lineColor = AiTheme.colors.border
    val dotColor = AiTheme.colors.accent
    // Stays 0 until onSizeChanged on the text column reports a height, and each new height
    // recomposes the row.
    var heightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Turns the measured pixels into dp, and coerceAtLeast keeps the gutter at least xl tall,
        // both before measurement and for very short entries.
        Box(Modifier.width(AiSpacing.xl).height(with(density) { heightPx.toDp() }.coerceAtLeast(AiSpacing.xl))) {
            Canvas(Modifier.fillMaxSize()) {
                // The stem runs the full gutter height at its horizontal centre, and the dot sits
                // at half height; a 120px gutter puts the dot at y=60.
                val x = size.width / 2f
                drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2.dp.toPx())
                drawCircle(dotColor, radius = 5.dp.toPx(), center = Offset(x, size.height / 2f))
            }
        }
        Spacer(Modifier.width(AiSpacing.sm))
        // onSizeChanged comes after padding in the chain, so it reports the content height without
        // the bottom md gap, and the stem stops where the text ends.
        Column(
            Modifier
                .weight(1f)
                .padding(bottom = AiSpacing.md)
                .onSizeChanged { heightPx = it.height },
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            EntryBadgeRow(entry)
            Text(
                entry.content,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                maxLines = 3,
            )
            EntryTagsRow(entry.tags)
        }
    }
}

@Composable
private fun EntryBadgeRow(entry: ContextEntry) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ScopeBadge(entry.scope)
        CategoryBadge(entry.category)
        // The weighted spacer takes the free width and pushes the id to the right edge.
        Spacer(Modifier.weight(1f))
        // Shows at most the first 8 characters; shorter ids appear whole.
        Text(
            entry.id.take(8),
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textTertiary,
        )
    }
}

@Composable
private fun EntryTagsRow(tags: List<String>) {
    // Emitting nothing here means the parent's spacedBy adds no gap for a missing tag row.
    if (tags.isEmpty()) return
    // Tags stay on one line and scroll sideways instead of wrapping.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        tags.forEach { TagChip(it) }
    }
}
