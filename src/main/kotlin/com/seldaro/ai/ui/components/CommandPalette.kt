/*
 * Renders a modal command search overlay: a dimmed full-screen scrim that closes on click, holding
 * a card with a query field above a ranked list of commands. Each keystroke updates the query
 * state, which a derived state passes to rankCommands together with the recent ids. The selected
 * index is clamped to the current result count, and that clamped value drives the row highlight,
 * the list scrolling and what Enter runs. Key handling sits on the text field as a preview
 * handler, while hovering a row moves the selection through a callback, so mouse and keyboard
 * share one index.
 */
package com.seldaro.ai.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.commands.rankCommands
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Centered search overlay listing palette commands, ranked by query and
 * recents, with keyboard navigation and hover highlight.
 */
@Composable
fun CommandPalette(
    visible: Boolean,
    commands: List<PaletteCommand>,
    recentIds: List<String>,
    onDismiss: () -> Unit,
    onExecuted: (PaletteCommand) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val c = AiTheme.colors
    AnimatedVisibility(visible = visible, enter = fadeIn(tween(120)), exit = fadeOut(tween(80)), modifier = modifier) {
        // The constraints supply maxWidth for the card width. Clicking the scrim anywhere outside
        // the card calls onDismiss, with no ripple.
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        ) {
            // Keyed on visible, so the query and selection are recreated empty whenever visible
            // flips, including at the start of the fade-out.
            val query = remember(visible) { mutableStateOf("") }
            val selectedIndex = remember(visible) { mutableIntStateOf(0) }
            // The derived state reads query.value, so ranking reruns on each edit; the remember
            // keys rebuild it when the command list or the recents change.
            val results = remember(commands, recentIds) { derivedStateOf { rankCommands(commands, query.value, recentIds) } }
            // Clamps a stale index into the result range: with 3 results and selectedIndex 5,
            // safeIndex is 2; with no results the bound becomes 0, so safeIndex is 0.
            val safeIndex = selectedIndex.intValue.coerceIn(0, (results.value.size - 1).coerceAtLeast(0))
            val listState = rememberLazyListState()
            val focus = remember { FocusRequester() }
            // Any exception from requestFocus is swallowed, so a failed focus request cannot break
            // composition.
            LaunchedEffect(visible) { if (visible) runCatching { focus.requestFocus() } }
            // Jumps to the top when the result count changes; a new query that yields the same
            // count does not trigger this.
            LaunchedEffect(results.value.size) { if (results.value.isNotEmpty()) runCatching { listState.scrollToItem(0) } }
            // Keeps the selected row in view as the selection moves; getOrNull skips the scroll
            // when the index has no result.
            LaunchedEffect(safeIndex) { results.value.getOrNull(safeIndex)?.let { runCatching { listState.animateScrollToItem(safeIndex) } } }

            // Running a command only calls onExecuted; nothing here changes visible, so hiding the
            // palette afterwards is up to the caller.
            fun execute(command: PaletteCommand) {
                onExecuted(command)
            }

            // Caps the card at 560dp but shrinks it to the container width minus AiSpacing.xxl on
            // narrow windows.
            val width = minOf(560.dp, maxWidth - AiSpacing.xxl)
            // The empty click handler consumes clicks on the card so they never reach the scrim's
            // onDismiss.
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).padding(top = if (compact) 48.dp else 96.dp).width(width)
                    .shadow(24.dp, RoundedCornerShape(AiRadius.xl))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
                shape = RoundedCornerShape(AiRadius.xl),
                color = c.raised,
                border = BorderStroke(AiRadius.hairline, c.border),
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    ) {
                        // Arrow keys move the selection, Enter runs it, Escape closes the palette.
                        val onQueryKey = remember(results, selectedIndex, safeIndex, onDismiss) {
                            { event: KeyEvent ->
                                if (event.type != KeyEventType.KeyDown) {
                                    // Only key-down events are handled, so the matching key-up
                                    // does not move the selection a second time.
                                    false
                                } else {
                                    when (event.key) {
                                        Key.DirectionDown -> {
                                            // Steps from the clamped safeIndex and stops at the
                                            // last result: with 3 results at index 2, Down keeps
                                            // 2.
                                            selectedIndex.intValue = (safeIndex + 1).coerceAtMost((results.value.size - 1).coerceAtLeast(0))
                                            // Returning true consumes the event, so the text field
                                            // never applies its own handling of the arrow key.
                                            true
                                        }
                                        Key.DirectionUp -> {
                                            // Stops at the first row; Up on index 0 stays at 0.
                                            selectedIndex.intValue = (safeIndex - 1).coerceAtLeast(0)
                                            true
                                        }
                                        Key.Enter -> {
                                            // Enter is consumed even when there are no results, in
                                            // which case nothing runs.
                                            results.value.getOrNull(safeIndex)?.let { execute(it) }
                                            true
                                        }
                                        Key.Escape -> {
                                            onDismiss()
                                            true
                                        }
                                        else -> false
                                    }
                                }
                            }
                        }
                        Icon(Icons.Filled.Search, null, modifier = Modifier.size(16.dp), tint = c.textSecondary)
                        // Each edit resets the selection to 0, so the top-ranked match is selected
                        // after typing.
                        BasicTextField(
                            value = query.value,
                            onValueChange = { query.value = it; selectedIndex.intValue = 0 },
                            textStyle = AiTheme.type.body.copy(color = c.textPrimary),
                            singleLine = true,
                            modifier = Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent(onQueryKey),
                            cursorBrush = SolidColor(c.accent),
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder is drawn under the real field inside the Box
                                    // and only while the query is empty.
                                    if (query.value.isEmpty()) Text("Search screens and actions…", style = AiTheme.type.body, color = c.textTertiary)
                                    inner()
                                }
                            },
                        )
                    }
                    HorizontalDivider(color = c.borderSubtle)

                    // With no results, an empty-state message replaces the list and the footer
                    // hint is not shown.
                    if (results.value.isEmpty()) {
                        Box(Modifier.fillMaxWidth().height(64.dp), contentAlignment = Alignment.Center) {
                            Text("No matches", style = AiTheme.type.caption, color = c.textTertiary)
                        }
                    } else {
                        // The list grows with its content up to 380dp and scrolls beyond that.
                        LazyColumn(modifier = Modifier.heightIn(max = 380.dp), state = listState) {
                            // Rows are keyed by command id; LazyColumn requires unique keys, so
                            // the ranked results must not repeat an id.
                            itemsIndexed(results.value, key = { _, cmd -> cmd.id }) { i, cmd ->
                                PaletteRow(
                                    command = cmd,
                                    selected = i == safeIndex,
                                    onHover = { selectedIndex.intValue = i },
                                    onClick = { execute(cmd) },
                                )
                            }
                        }
                        // The shortcut hint appears only in the non-compact layout and only while
                        // there are results.
                        if (!compact) {
                            HorizontalDivider(color = c.borderSubtle)
                            Row(
                                Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("↑↓ navigate · ↵ open · esc close", style = AiTheme.type.overline, color = c.textTertiary)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one result row: an accent tint and side bar when selected, an icon, title with optional
 * subtitle, and the group tag at the end. Hover reports itself through onHover so the parent can
 * move the shared selection index, and a click runs onClick. One interaction source is shared by
 * the hoverable and clickable modifiers, which is what lets the hover state be collected here.
 */
@Composable
private fun PaletteRow(
    command: PaletteCommand,
    selected: Boolean,
    onHover: () -> Unit,
    onClick: () -> Unit,
) {
    val c = AiTheme.colors
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Keyed on hovered, so onHover fires once each time the pointer enters the row; leaving does
    // nothing, so the selection stays on the last hovered row.
    LaunchedEffect(hovered) { if (hovered) onHover() }
    Box(
        Modifier.fillMaxWidth().height(40.dp)
            .background(if (selected) c.accent.copy(alpha = 0.12f) else Color.Transparent)
            .hoverable(source)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Accent bar marking the selected row.
        if (selected) {
            // As the first child of the Box, the bar is drawn beneath the content row at the row's
            // start edge.
            Box(
                Modifier.padding(start = 2.dp)
                    .size(width = 2.dp, height = 16.dp)
                    .background(c.accent, RoundedCornerShape(1.dp)),
            )
        }
        // Items are spaced 2dp tighter than AiSpacing.md.
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp)) {
            // Commands without an icon show a right arrow instead.
            Icon(
                imageVector = command.icon ?: Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (selected) c.textPrimary else c.textSecondary,
            )
            // The weighted middle row takes all leftover width, so a long title is cut with an
            // ellipsis instead of pushing the group tag out.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = command.title, style = AiTheme.type.body, color = c.textPrimary,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // The subtitle follows the title on the same line, joined by a padded dot.
                if (command.subtitle != null) {
                    Text(
                        text = "  ·  ${command.subtitle}", style = AiTheme.type.caption, color = c.textTertiary,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
            // Keeps a minimum gap between a truncated title and the group tag.
            Spacer(Modifier.width(AiSpacing.sm))
            // Group tag, pushed to the end by the weighted title row.
            Text(command.group.uppercase(), style = AiTheme.type.overline, color = c.textTertiary.copy(alpha = 0.6f), maxLines = 1)
        }
    }
}
