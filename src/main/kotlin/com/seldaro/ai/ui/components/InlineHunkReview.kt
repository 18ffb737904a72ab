/*
 * Shows each pending edit from the injected store as a card that lists its diff hunks and offers
 * to apply one hunk, apply the whole file, or reject it. The top composable collects the store's
 * edits, keeps only those with Pending status and draws one card per edit. Each card computes its
 * hunks from the edit's original and new content and hands each hunk to a row that draws coloured
 * removed and added lines. Apply actions run as coroutines in a composition-scoped coroutine scope
 * and share one error message state shown as a dismissable banner, while reject calls the store
 * directly.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.ai.agent.DiffHunk
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.computeHunks
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Inline diff + hunk accept flow.
 *
 * Subscribes to [PendingEditsStore]; for each pending edit, renders a card with the file
 * path, a per-hunk view (added lines on success tint, removed lines on danger tint), and
 * an "Apply hunk" affordance. The whole file can be applied via "Apply file" or rejected.
 */
@Composable
fun InlineHunkReview(
    modifier: Modifier = Modifier,
    store: PendingEditsStore = koinInject(),
    fileSystem: FileSystem = koinInject(),
    onApplied: (String, String) -> Unit = { _, _ -> },
) {
    // Recomposes whenever the store publishes a new edits list.
    val edits by store.edits.collectAsState()
    // Keyed on the list, so the filter reruns only when a different list arrives.
    val pending = remember(edits) { edits.filter { it.status == PendingEdit.Status.Pending } }
    // Returning here skips the scope and error state below, so both leave composition whenever
    // nothing is pending and start fresh when edits reappear.
    if (pending.isEmpty()) return

    // Apply work is launched in this scope so click handlers return at once.
    val scope = rememberCoroutineScope()
    // An empty message means no error is shown.
    val error = remember { mutableStateOf("") }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // takeIf turns the empty string into null, so no banner is drawn; dismissing writes the
        // empty string back.
        error.value.takeIf { it.isNotEmpty() }?.let { msg ->
            ErrorBanner(msg, onDismiss = { error.value = "" })
        }
        // Each card's callbacks capture that card's edit, so an apply or reject acts on the edit
        // it was drawn for.
        pending.forEach { edit ->
            InlineEditCard(
                edit = edit,
                onApplyHunk = { idx ->
                    scope.launch { applyInlineHunk(store, edit, idx, fileSystem, onApplied, error) }
                },
                onApplyFile = {
                    scope.launch { applyWholeEdit(store, edit, fileSystem, onApplied, error) }
                },
                onRejectFile = { store.revert(edit.id) },
            )
        }
    }
}

@Composable
private fun InlineEditCard(
    edit: PendingEdit,
    onApplyHunk: (Int) -> Unit,
    onApplyFile: () -> Unit,
    onRejectFile: () -> Unit,
) {
    // Recomputed only when the id or either content changes; a null original is passed to
    // computeHunks as an empty string.
    val hunks = remember(edit.id, edit.originalContent, edit.newContent) {
        computeHunks(edit.originalContent.orEmpty(), edit.newContent)
    }
    val colors = AiTheme.colors

    PanelCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                edit.filePath,
                color = colors.textPrimary,
                style = AiTheme.type.codeSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(AiSpacing.sm))
            // The label is singular only for exactly one: 1 gives "1 hunk", 0 gives "0 hunks", 3
            // gives "3 hunks".
            StatusPill(
                label = "${hunks.size} hunk${if (hunks.size == 1) "" else "s"}",
                status = AiStatus.Info,
            )
        }
        // A null, empty or whitespace-only rationale shows nothing, including no extra spacer.
        edit.rationale?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(AiSpacing.xs))
            Text(it, color = colors.textSecondary, style = AiTheme.type.caption)
        }
        hunks.forEach { hunk ->
            Spacer(Modifier.height(AiSpacing.sm))
            // Passes the hunk's own index field rather than its position in this list, and that
            // value reaches the apply call.
            HunkRow(hunk = hunk, onApply = { onApplyHunk(hunk.index) })
        }
        Spacer(Modifier.height(AiSpacing.md))
        HorizontalDivider(color = colors.borderSubtle)
        Spacer(Modifier.height(AiSpacing.sm))
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Apply file goes through the launched coroutine, while Reject below calls
            // store.revert synchronously on the click.
            PrimaryButton(
                "Apply file",
                onClick = onApplyFile,
                leadingIcon = Icons.Filled.Check,
                size = AiButtonSize.Compact,
            )
            SecondaryButton(
                "Reject",
                onClick = onRejectFile,
                leadingIcon = Icons.Filled.Close,
                size = AiButtonSize.Compact,
            )
        }
    }
}

@Composable
private fun HunkRow(hunk: DiffHunk, onApply: () -> Unit) {
    val colors = AiTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Hunk ${hunk.index + 1}",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
            Spacer(Modifier.width(AiSpacing.sm))
            Text(
                "+${hunk.addedLines.size}",
                color = colors.success.fg,
                style = AiTheme.type.codeSmall,
            )
            Spacer(Modifier.width(AiSpacing.xs))
            // Uses a minus sign character, the same prefix DiffLine gets for removed lines.
            Text(
                "−${hunk.removedLines.size}",
                color = colors.danger.fg,
                style = AiTheme.type.codeSmall,
            )
            // The weighted spacer takes the leftover width, pushing the apply button to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            GhostButton(
                "Apply hunk",
                onClick = onApply,
                leadingIcon = Icons.Filled.Check,
                size = AiButtonSize.Compact,
            )
        }
        Spacer(Modifier.height(AiSpacing.xs))
        // Lets the user select and copy the diff text.
        SelectionContainer {
            Column(Modifier.fillMaxWidth()) {
                // All removed lines are drawn before all added lines; the two are not interleaved.
                hunk.removedLines.forEach { line ->
                    DiffLine(line, prefix = "−", fg = colors.danger.fg, bg = colors.danger.bg)
                }
                hunk.addedLines.forEach { line ->
                    DiffLine(line, prefix = "+", fg = colors.success.fg, bg = colors.success.bg)
                }
            }
        }
    }
}

@Composable
private fun DiffLine(text: String, prefix: String, fg: Color, bg: Color) {
    // One space separates prefix and text; long lines are cut to one line with an ellipsis, and
    // background comes before padding so the tint also covers the padded edges.
    Text(
        "$prefix $text",
        color = fg,
        style = AiTheme.type.codeSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = AiSpacing.xs),
    )
}
