/*
 * Renders a panel of file edits staged by the agent that are still pending, with per-edit and bulk
 * apply/reject controls. ProposedEditsRail filters the incoming list down to Pending edits. It
 * shows their count and the bulk buttons, then a height-capped lazy list with one ProposedEditRow
 * per edit. Each row computes a line diff between the original and new content to show insert and
 * delete counts. No state lives here: every click goes to a callback with an edit id or file path,
 * and a row disappears only when the caller passes an updated edits list.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.util.diffLines
import com.seldaro.ai.util.DiffOp

/**
 * Tint for the check icon on each row's Apply button; DeleteColor tints the close icon on the
 * Reject button.
 */
private val InsertColor = Color(0xFF2E7D32)
private val DeleteColor = Color(0xFFC62828)

/**
 * "Proposed edits" rail — lists [PendingEdit]s staged by the agent. Each row
 * shows the file name, the active-file dot when it matches the currently
 * viewed file, the `+add −del` stat and the rationale, with Apply / Reject /
 * Open actions. The header has bulk "Apply all" / "Reject" controls.
 *
 * The rail is presentational only; all actions are forwarded to the callbacks.
 */
@Composable
fun ProposedEditsRail(
    edits: List<PendingEdit>,
    activeFilePath: String?,
    onApply: (String) -> Unit,
    onReject: (String) -> Unit,
    onApplyAll: () -> Unit,
    onRejectAll: () -> Unit,
    onOpenFile: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the edits list, so the filter reruns only when the caller passes an unequal list.
    // The header count, the "Apply all" label and the lazy list all read this one filtered list,
    // so non-pending edits never appear. Example: 5 edits, 2 of them not Pending, gives a header
    // of 3 and "Apply all (3)".
    val pending = remember(edits) {
        edits.filter { it.status == PendingEdit.Status.Pending }
    }
    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
        ) {
            // Header + bulk actions
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the remaining row width, which pushes the count to the right
                // edge.
                Text(
                    "Proposed edits",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "${pending.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
            // return@Column leaves only the Column's content lambda, so the bulk buttons, divider
            // and list are skipped while the header still shows 0.
            if (pending.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "No pending edits — the agent's proposed file changes appear here.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                return@Column
            }
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // onApplyAll and onRejectAll get no ids, so the caller decides which edits "all"
                // covers.
                Button(
                    onClick = onApplyAll,
                    modifier = Modifier.height(30.dp),
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Apply all (${pending.size})", fontSize = 11.sp)
                }
                OutlinedButton(
                    onClick = onRejectAll,
                    modifier = Modifier.height(30.dp),
                ) {
                    Text("Reject", fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            HorizontalDivider()

            // The list grows up to 320dp and scrolls beyond that, keeping the panel's height
            // bounded however many edits are pending.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp),
            ) {
                // Keying by id keeps each row's remembered diff with its own edit when rows above
                // it are removed. Ids must be unique among pending edits, since LazyColumn throws
                // on duplicate keys. The lambdas capture item, so each row reports its own id or
                // path.
                items(pending, key = { it.id }) { item ->
                    ProposedEditRow(
                        edit = item,
                        isActiveFile = item.filePath == activeFilePath,
                        onApply = { onApply(item.id) },
                        onReject = { onReject(item.id) },
                        onOpen = { onOpenFile(item.filePath) },
                    )
                }
            }
        }
    }
}

/**
 * Summary row for one edit: a marker dot, file name and +/− stat, the optional rationale, then
 * Apply, Reject and Open buttons that call the closures built by the rail.
 */
@Composable
private fun ProposedEditRow(
    edit: PendingEdit,
    isActiveFile: Boolean,
    onApply: () -> Unit,
    onReject: () -> Unit,
    onOpen: () -> Unit,
) {
    // Diff statistics, recomputed only when the edit's id or contents change.
    val ops = remember(edit.id, edit.originalContent, edit.newContent) {
        // A null original is diffed as an empty string, so diffLines always gets two non-null
        // strings.
        diffLines(edit.originalContent.orEmpty(), edit.newContent)
    }
    // Only Insert and Delete ops are counted, and any other op kind is ignored. For example, ops
    // of one Delete and two Inserts display "+2 −1". These counts are recomputed on each
    // recomposition from the remembered ops.
    val added = ops.count { it is DiffOp.Insert }
    val removed = ops.count { it is DiffOp.Delete }
    // Keeps the text after the last '/', so "src/app/Main.kt" shows "Main.kt". A path with no '/'
    // is shown whole.
    val fileName = edit.filePath.substringAfterLast('/')
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 6dp box is always laid out, so file names line up whether or not the dot is
            // drawn.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .padding(end = 0.dp),
            ) {
                if (isActiveFile) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(6.dp),
                    ) {}
                }
            }
            Spacer(Modifier.width(6.dp))
            // weight(1f) with a single ellipsized line truncates long names instead of pushing the
            // stat text out of the row.
            Text(
                fileName,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (isActiveFile) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "+$added −$removed",
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Shown only when the rationale is non-null and not blank, and cut to two lines.
        edit.rationale?.takeIf { it.isNotBlank() }?.let { rationale ->
            Text(
                rationale,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // onApply and onReject already carry this edit's id from the rail, so the row needs no
            // id of its own.
            Button(
                onClick = onApply,
                modifier = Modifier.height(28.dp),
            ) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    tint = InsertColor,
                    modifier = Modifier.size(12.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text("Apply", fontSize = 11.sp)
            }
            OutlinedButton(
                onClick = onReject,
                modifier = Modifier.height(28.dp),
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = null,
                    tint = DeleteColor,
                    modifier = Modifier.size(12.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text("Reject", fontSize = 11.sp)
            }
            // Unlike Apply and Reject, Open reports the edit's file path rather than its id.
            TextButton(
                onClick = onOpen,
                modifier = Modifier.height(28.dp),
            ) {
                Text("Open", fontSize = 11.sp)
            }
        }
    }
}
