/*
 * Draws one commit's summary row and, when opened, the rest of its message below it. The row puts
 * a hash tooltip on the left, a column holding the first line with author and time in the middle,
 * and an optional toggle on the right. The toggle flips the caller-owned `expanded` state, and
 * that recomposes both the button and the body text. The row and body are sibling elements, so the
 * caller's container stacks them.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Content of a commit row: hash tooltip, first message line, author and
 * relative time, and a toggle that shows the rest of the message.
 *
 * @see [com.seldaro.ai.indexer.GitCommit]
 */

@Composable
private fun commitRowBody(
    hasBody: Boolean,
    bodyLines: List<String>,
    expanded: MutableState<Boolean>,
    onHash: () -> Unit,
    commit: GitCommit,
    firstLine: String
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AiTooltip("View commit details") {
            commitHashTooltipContent(onHash, commit)
        }

        Spacer(Modifier.width(AiSpacing.md))

        // `weight(1f)` gives this column all the width the tooltip and button leave over, which
        // pushes the toggle to the right edge.
        Column(Modifier.weight(1f)) {
            // One line with an ellipsis keeps every summary row the same height, however long the
            // subject is.
            Text(
                firstLine,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    commit.authorName,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary
                )
                val rel = formatTimestamp(commit.timestamp)
                // If `formatTimestamp` returns an empty string, the " · " separator is left out as
                // well, so no dangling dot appears.
                if (rel.isNotEmpty()) {
                    Text(
                        " · $rel",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary
                    )
                }
            }
        }

        if (hasBody) {
            GhostButton(
                label = if (expanded.value) "Hide" else "Show more",
                onClick = { expanded.value = !expanded.value },
                leadingIcon = if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore
            )
        }
    }

    // This also checks `hasBody`, so an `expanded` value left true shows nothing when there is no
    // body.
    if (expanded.value && hasBody) {
        Spacer(Modifier.height(AiSpacing.sm))
        // `drop(1)` removes the line already shown as `firstLine`. For example, ["Fix crash", "",
        // "Details"] becomes "\nDetails"; `trimEnd` removes only trailing whitespace, so the
        // leading blank line stays.
        Text(
            bodyLines.drop(1).joinToString("\n").trimEnd(),
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textSecondary
        )
    }
}
