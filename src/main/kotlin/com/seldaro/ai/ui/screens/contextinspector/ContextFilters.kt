/*
 * Stateless Compose controls for a context inspector's filter panel: a stats summary bar, scope
 * buttons, tag chips with an overflow menu, a confidence slider and a list/timeline toggle. Each
 * control draws the values it is given and reports user changes through callbacks, so a selection
 * only changes on screen once the caller passes back the new value. The only local state is the
 * open flag of the tag overflow menu. All colors, type styles, spacing and corner radii come from
 * the AiTheme, AiSpacing and AiRadius tokens.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Shows read-only counts in a bordered panel, separated by dot glyphs, with the session id last
 * and no dot after it.
 */
@Composable
fun ContextStatsBar(
    activeEntries: Int,
    entities: Int,
    relations: Int,
    sessionId: String,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.sm),
        color = colors.panelAlt,
        border = BorderStroke(AiRadius.hairline, colors.borderSubtle),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this count is pluralized: 1 gives "1 active entry", while 0 or 2 give "0 active
            // entries" and "2 active entries".
            StatChip("$activeEntries active entr${if (activeEntries == 1) "y" else "ies"}")
            StatDot()
            StatChip("$entities entities")
            StatDot()
            StatChip("$relations relations")
            StatDot()
            // The session id uses the small code style, unlike the caption style of the counts.
            Text(
                text = "Session: $sessionId",
                color = colors.textSecondary,
                style = AiTheme.type.codeSmall,
            )
        }
    }
}

@Composable
private fun StatChip(label: String) {
    Text(
        text = label,
        color = AiTheme.colors.textSecondary,
        style = AiTheme.type.caption,
    )
}

/**
 * Middle-dot separator drawn in the tertiary text color, so it looks fainter than the
 * secondary-colored stats.
 */
@Composable
private fun StatDot() {
    Text(
        text = "·",
        color = AiTheme.colors.textTertiary,
        style = AiTheme.type.caption,
    )
}

/**
 * One segmented button per ScopeFilter entry, in declaration order; a button shows as selected
 * when it equals `selected`.
 */
@Composable
fun ScopeSegmentedButtons(
    selected: ScopeFilter,
    onSelect: (ScopeFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
        ScopeFilter.entries.forEachIndexed { index, scope ->
            SegmentedButton(
                selected = selected == scope,
                onClick = { onSelect(scope) },
                shape = SegmentedButtonDefaults.itemShape(index, ScopeFilter.entries.size),
            ) {
                // Clicking calls onSelect even for the button that is already selected.
                Text(scope.label, style = AiTheme.type.caption)
            }
        }
    }
}

/**
 * The inline chips always list every tag. Above 12 tags, an "All tags…" menu in the section header
 * lists them all again.
 */
@Composable
fun TagFilterSection(
    allTags: List<String>,
    selectedTags: Set<String>,
    onTagsChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than rememberSaveable, so the menu reopens closed after the
    // activity is recreated.
    var tagOverflowOpen by remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        SectionLabel(text = "Filter by Tag") {
            // Overflow menu for extra tags
            if (allTags.size > 12) {
                // The Box gives the DropdownMenu the button's position as its anchor. The button
                // appears only with 13 or more tags; with exactly 12 there is no menu.
                Box {
                    GhostButton(
                        text = "All tags…",
                        onClick = { tagOverflowOpen = true },
                        size = AiButtonSize.Compact,
                    )
                    DropdownMenu(
                        expanded = tagOverflowOpen,
                        onDismissRequest = { tagOverflowOpen = false },
                    ) {
                        allTags.forEach { tag ->
                            val isOn = tag in selectedTags
                            // Clicking toggles the tag but leaves the menu open, so several tags
                            // can be switched in turn. The menu closes only through
                            // onDismissRequest. Each click builds a new set from selectedTags
                            // rather than changing it.
                            DropdownMenuItem(
                                text = { Text(tag, style = AiTheme.type.body) },
                                onClick = {
                                    onTagsChange(
                                        if (isOn) selectedTags - tag else selectedTags + tag,
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        if (isOn) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
                                        contentDescription = if (isOn) "Tag $tag enabled" else "Tag $tag disabled",
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }

        // Inline tag chips
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // An empty selectedTags set counts as "All tags": this chip is then selected and shows
            // a check icon. Clicking it clears every selected tag.
            item {
                FilterChip(
                    selected = selectedTags.isEmpty(),
                    onClick = { onTagsChange(emptySet()) },
                    label = { Text("All tags") },
                    leadingIcon = if (selectedTags.isEmpty()) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else null,
                )
            }
            // Tags are keyed by list position, since no key is given. Clicking adds the tag when
            // it is off and removes it when it is on, using the isOn value read when the chip was
            // composed.
            items(allTags) { tag ->
                val isOn = tag in selectedTags
                FilterChip(
                    selected = isOn,
                    onClick = { onTagsChange(if (isOn) selectedTags - tag else selectedTags + tag) },
                    label = { Text(tag) },
                )
            }
        }
    }
}

/**
 * Caption, optional Reset button and a stepped slider for a minimum confidence between 0 and 1.
 */
@Composable
fun ConfidenceFilter(
    minConfidence: Float,
    onChange: (Float) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label truncates to one decimal instead of rounding: 0.37 becomes 3.7, then 3,
            // then 0.3, and prints "0.3". 1.0 prints "1.0". take(3) caps the text at three
            // characters.
            Text(
                text = "Min confidence: ${((minConfidence * 10).toInt() / 10.0).toString().take(3)}",
                modifier = Modifier.weight(1f),
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            // Reset appears only above zero. What resetting does is up to the caller's onReset.
            if (minConfidence > 0f) {
                GhostButton(
                    text = "Reset",
                    onClick = onReset,
                    size = AiButtonSize.Compact,
                )
            }
        }
        // With a 0..1 range, 9 steps give 11 stop positions: 0.0, 0.1, … 1.0. The slider snaps to
        // these and passes the snapped value to onChange. The minimum height gives a 44dp touch
        // area.
        Slider(
            value = minConfidence,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            valueRange = 0f..1f,
            steps = 9,
        )
    }
}

/**
 * Shows the entry count on the left and one chip per view mode on the right.
 */
@Composable
fun ViewModeToggle(
    entryCount: Int,
    viewMode: ViewMode,
    onSelect: (ViewMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pluralizes like the stats bar: 1 gives "1 entry", any other count gives "N entries".
        Text(
            text = "$entryCount entr${if (entryCount == 1) "y" else "ies"}",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // The label and icon are chosen only by checking for LIST, so any mode other than LIST
            // shows as "Timeline" with the timeline icon. The icon has no content description
            // because the chip's text label already names the mode.
            ViewMode.entries.forEach { mode ->
                FilterChip(
                    selected = viewMode == mode,
                    onClick = { onSelect(mode) },
                    label = {
                        Text(
                            text = if (mode == ViewMode.LIST) "List" else "Timeline",
                            style = AiTheme.type.caption,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = if (mode == ViewMode.LIST) Icons.AutoMirrored.Filled.List else Icons.Default.Timeline,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                        )
                    },
                )
            }
        }
    }
}
