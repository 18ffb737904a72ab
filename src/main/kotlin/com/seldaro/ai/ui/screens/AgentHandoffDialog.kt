/*
 * Shows a dialog that lets the user carry a conversation to another agent, either as a resume
 * prompt to paste or as a handoff URI. The prompt is built once from the packed context plus the
 * minted handoff's id and URI, and is reused for both the preview and the copy button. A local
 * boolean drives the copy button's confirmation state and is reset by a timed effect. A small
 * private helper turns the packed counts into the one-line summary shown under the intro text.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.HandoffMinted
import com.seldaro.ai.mcp.HandoffPackager
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay

/**
 * Cap on the prompt preview's height, so a long prompt scrolls inside the card instead of growing
 * the dialog.
 */
private val PREVIEW_MAX_HEIGHT = 220.dp
/**
 * Milliseconds the copy button keeps its confirmation label before going back to its normal label.
 */
private const val COPIED_RESET_MS = 2_000L

/**
 * Presents the ready-to-paste resume prompt (built from the packed context) first,
 * and the handoff URI second, for clients connected to the local MCP server.
 */
@Composable
fun AgentHandoffDialog(
    minted: HandoffMinted,
    packed: HandoffPackager.Packed,
    onDismiss: () -> Unit,
) {
    val copy = rememberClipboardCopy()
    // Keyed on the handoff id and the packed summary, so the prompt is rebuilt only when one of
    // those keys changes, not on every recomposition.
    val prompt = remember(minted.handoff.id, packed.summary) {
        HandoffPackager.resumePrompt(packed, minted.handoff.id, minted.uri)
    }
    // Transient "Copied" confirmation for the copy button; resets after a short delay.
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever `copied` changes. Setting it to true starts the timer, and the
    // timer's own reset to false relaunches the effect, which then does nothing. A second click
    // while `copied` is already true leaves the key unchanged, so the running timer is not
    // extended.
    LaunchedEffect(copied) {
        if (copied) {
            delay(COPIED_RESET_MS)
            copied = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Share, contentDescription = null) },
        title = { Text("Carry this conversation to another agent") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                Text(
                    "Paste the prompt below into Cursor, Claude Desktop, VS Code or any other " +
                        "assistant. It carries the goal, the files this conversation touched and " +
                        "the recent turns.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                Text(
                    text = packedSubtitle(packed),
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.caption,
                )
                PanelCard(Modifier.fillMaxWidth()) {
                    // The height cap and the vertical scroll work together: text beyond 220.dp
                    // scrolls within the card.
                    Text(
                        prompt,
                        modifier =
                            Modifier
                                .heightIn(max = PREVIEW_MAX_HEIGHT)
                                .verticalScroll(rememberScrollState()),
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clicking copies the same remembered prompt shown in the preview, then flips
                    // the flag that swaps both the label and the icon.
                    SecondaryButton(
                        text = if (copied) "Copied" else "Copy resume prompt",
                        leadingIcon = if (copied) Icons.Default.Check else Icons.Default.ContentCopy,
                        onClick = {
                            copy(prompt)
                            copied = true
                        },
                    )
                }
                // The raw URI gets its own copy field, separate from the prompt.
                CopyableField(
                    value = minted.uri,
                    label = "Handoff URI — for a client connected to this machine's MCP server",
                )
                Text(
                    "The URI stays claimable for about 15 minutes and never leaves this machine.",
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.caption,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

/**
 * Builds a summary from the packed counts. For example, 3 turns included, 2 dropped and 1 file
 * give "Carrying 3 turns and 1 file(s), 2 older turn(s) trimmed."
 */
private fun packedSubtitle(packed: HandoffPackager.Packed): String {
    val turns =
        when (packed.turnsIncluded) {
            0 -> "no turns"
            1 -> "1 turn"
            else -> "${packed.turnsIncluded} turns"
        }
    // The trimmed-turns clause appears only for a positive count, and it is placed after the files
    // part, not next to the turns.
    val dropped = if (packed.turnsDropped > 0) ", ${packed.turnsDropped} older turn(s) trimmed" else ""
    val files =
        when (packed.files.size) {
            0 -> "no files"
            else -> "${packed.files.size} file(s)"
        }
    return "Carrying $turns and $files$dropped."
}
