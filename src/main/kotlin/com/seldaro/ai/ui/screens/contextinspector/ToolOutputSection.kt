/*
 * Builds the tool-output area of the context inspector from stateless composables: a row of three
 * metric cards, a header with an optional diff toggle and an expand button, an inline output
 * panel, and a full-height bottom sheet. The caller owns the showDiff flag, the previous output
 * and whether the sheet is open, and changes them through the onToggleDiff, onExpand, onDismiss
 * and onCopy callbacks. The header's chip and the panel both read showDiff, so the caller passes
 * the same value to each. Copying happens at the caller, since the sheet only reports the tap.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Difference
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Token
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Row of three stat cards: estimated tokens, estimated cost and character count. */
@Composable
internal fun ToolOutputStatsRow(
    tokenCount: Int,
    costEstimate: String,
    charCount: Int,
    modifier: Modifier = Modifier,
) {
    // Each card has weight 1f, so the three share equally whatever width is left after the two md
    // gaps.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        PanelCard(modifier = Modifier.weight(1f)) {
            // The count is shown with toString, without digit grouping, so 12345 appears as
            // "12345".
            MetricStat(
                label = "Est. tokens",
                value = tokenCount.toString(),
                icon = Icons.Default.Token,
            )
        }
        PanelCard(modifier = Modifier.weight(1f)) {
            // The cost arrives as a ready-made string and is shown exactly as given, with no
            // currency formatting here.
            MetricStat(
                label = "Est. cost",
                value = costEstimate,
                icon = Icons.Default.AttachMoney,
            )
        }
        PanelCard(modifier = Modifier.weight(1f)) {
            MetricStat(
                label = "Characters",
                value = charCount.toString(),
                icon = Icons.Default.Description,
            )
        }
    }
}

/** "Tool Output" section header with diff chip + expand action. */
@Composable
internal fun ToolOutputHeaderRow(
    canDiff: Boolean,
    showDiff: Boolean,
    onToggleDiff: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SectionLabel(text = "Tool Output", modifier = modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // Hiding the chip does not switch the diff off, because the panel decides only from
            // showDiff and previousOutput.
            if (canDiff) {
                // The label text follows showDiff, so the same chip reads "Show diff vs previous"
                // before a click and "Showing diff" after one.
                FilterChip(
                    selected = showDiff,
                    onClick = onToggleDiff,
                    label = {
                        Text(
                            text = if (showDiff) "Showing diff" else "Show diff vs previous",
                            style = AiTheme.type.caption,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Difference,
                            contentDescription = null,
                        )
                    },
                )
            }
            // Expand is shown whether or not diffing is possible, and it only reports the click
            // through onExpand.
            GhostButton(
                text = "Expand",
                onClick = onExpand,
                leadingIcon = Icons.Default.OpenInFull,
                size = AiButtonSize.Compact,
            )
        }
    }
}

/** Inline tool output panel — diff view when requested and a previous output exists, else selectable text. */
@Composable
internal fun ToolOutputPanel(
    output: String,
    previousOutput: String?,
    showDiff: Boolean,
    modifier: Modifier = Modifier,
) {
    // The 120dp minimum stops the card from collapsing when the output is empty; there is no
    // maximum, so long output makes the card taller instead of scrolling inside it.
    PanelCard(modifier = modifier.fillMaxWidth().heightIn(min = 120.dp)) {
        // Both conditions must hold: with showDiff true but no previous output (for example, the
        // first output), the panel falls back to plain text.
        if (showDiff && previousOutput != null) {
            DiffText(
                previous = previousOutput,
                current = output,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // Wrapping the text in SelectionContainer lets the user select and copy parts of the
            // output.
            SelectionContainer {
                Text(
                    text = output,
                    modifier = Modifier.fillMaxWidth(),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.code,
                )
            }
        }
    }
}

/** Modal bottom sheet showing the full tool output with copy and close actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ToolOutputBottomSheet(
    output: String,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully expanded, so it never stops at a half-height
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe down or a tap on the scrim calls the same onDismiss as the close button, so every
    // way of closing reaches the caller through one callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AiTheme.colors.raised,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.lg)
                .padding(bottom = AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Tool Output",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // The 44dp size keeps a larger touch target than the icon itself.
                IconButton(
                    onClick = onCopy,
                    modifier = Modifier.size(44.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = "Copy",
                    )
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(44.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                    )
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // The sheet always shows plain output, even when the inline panel is showing a diff.
            SelectionContainer {
                // verticalScroll with a remembered state lets long output scroll inside the sheet,
                // and the position starts from the top each time the sheet is composed again.
                Text(
                    text = output,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                )
            }
        }
    }
}
