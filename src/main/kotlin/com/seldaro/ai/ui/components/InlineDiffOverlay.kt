/*
 * Renders a proposed text edit as a scrollable, selectable line diff, with a header showing
 * insert, delete and hunk counts and a reject button. The diff ops come from diffLines and are
 * grouped into hunks by hunksFromOps, both cached with remember. A map from op position to hunk
 * decides which rows get an apply button. Each op becomes one DiffLineRow, and the row's apply
 * button reports its hunk's own index to the caller.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seldaro.ai.agent.DiffHunk
import com.seldaro.ai.agent.hunksFromOps
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines

@Composable
fun InlineDiffOverlay(
    originalContent: String?,
    newContent: String,
    onApplyHunk: (hunkIndex: Int) -> Unit,
    onRejectEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null original is diffed as empty text; the ops are rebuilt only when either string
    // changes, and the hunks and the lookup map below are rebuilt only when the ops or hunks
    // change.
    val ops   = remember(originalContent, newContent) { diffLines(originalContent ?: "", newContent) }
    val hunks = remember(ops) { hunksFromOps(ops) }

    // per-op index mapping so we can show the Apply button at hunk starts
    val opToHunk = remember(hunks) {
        // If an op index appeared in more than one hunk, the hunk listed later would win, because
        // each assignment overwrites the earlier entry.
        val m = HashMap<Int, DiffHunk>()
        for (h in hunks) for (i in h.opIndices) m[i] = h
        m
    }

    // SelectionContainer lets the user copy diff text, while the icon buttons inside stay
    // clickable.
    Surface(modifier = modifier, color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            SelectionContainer {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 8.dp)
                ) {
                    // ── header ────────────────────────────────────────────────────
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Proposed change",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The counts are recomputed on each recomposition of the header. For
                        // example, 3 inserts, 1 delete and 2 hunks show as "+3 −1 · 2 hunk(s)";
                        // Equal ops are not counted.
                        val ins  = ops.count { it is DiffOp.Insert }
                        val del  = ops.count { it is DiffOp.Delete }
                        Text(
                            "+$ins −$del · ${hunks.size} hunk(s)",
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Reject is one action for the whole edit: it calls onRejectEdit directly,
                        // with no per-hunk choice.
                        IconButton(onClick = onRejectEdit, modifier = Modifier.size(28.dp)) {
                            Icon(
                                Icons.Default.Close, null,
                                tint     = DeleteGutter,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }

                    // ── diff lines ────────────────────────────────────────────────
                    ops.forEachIndexed { idx, op ->
                        val hunk = opToHunk[idx]
                        // An op gets the apply button only if it is the first entry in its hunk's
                        // opIndices. Ops outside every hunk have no map entry and never get one.
                        val isHunkStart = hunk != null && hunk.opIndices.firstOrNull() == idx
                        // onApply passes hunk.index, the hunk's own index, rather than its
                        // position in the list or the op index. The null check only guards the
                        // lambda, since rows without a hunk never show the button.
                        DiffLineRow(
                            op = op,
                            showApply = isHunkStart,
                            onApply = { if (hunk != null) onApplyHunk(hunk.index) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DiffLineRow(op: DiffOp, showApply: Boolean, onApply: () -> Unit) {
    // The op is destructured into background, marker, marker colour and line text; Equal rows keep
    // a transparent background and a blank marker, so only changed lines are tinted.
    val (bg, marker, markerColor, text) = when (op) {
        is DiffOp.Equal  -> DiffRowStyle(Color.Transparent, " ", MaterialTheme.colorScheme.outline, op.text)
        is DiffOp.Insert -> DiffRowStyle(InsertLineBg,  "+", InsertGutter, op.text)
        is DiffOp.Delete -> DiffRowStyle(DeleteLineBg,  "−", DeleteGutter, op.text)
    }

    Row(
        Modifier.fillMaxWidth().background(bg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // apply-hunk button (only shown at hunk start)
        Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
            // The 26dp slot is laid out even when empty, so markers and text line up in the same
            // columns on every row.
            if (showApply) {
                IconButton(onClick = onApply, modifier = Modifier.size(22.dp)) {
                    Icon(
                        Icons.Default.Add, null,
                        tint     = InsertGutter,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
        // A fixed-width monospace marker column keeps the line text starting at the same offset
        // for " ", "+" and "−".
        Text(
            text     = marker,
            modifier = Modifier.width(14.dp),
            style    = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            fontSize = 11.sp,
            color    = markerColor,
        )
        // The weight makes the text take the rest of the row, so long lines wrap inside it instead
        // of pushing the row wider.
        Text(
            text       = text,
            modifier   = Modifier.weight(1f).padding(end = 8.dp),
            style      = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            fontSize   = 11.sp,
            color      = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * The line backgrounds tint whole inserted or deleted rows, and the gutter colours tint the
 * markers, the apply icon and the header's close icon.
 */
private val InsertLineBg   = Color(0x332E7D32)
private val DeleteLineBg   = Color(0x33C62828)
private val InsertGutter   = Color(0xFF2E7D32)
private val DeleteGutter   = Color(0xFFC62828)
