/*
 * Renders one indexed folder as a row: folder icon, a clickable text column with the name, path,
 * file count and index age, then reindex and remove buttons. The caller owns all indexing state
 * and passes it in as isActiveScope and isIndexingThis. The row only turns taps into the onOpen,
 * onReindex and onRemove callbacks. The only state it keeps itself is the confirmRemove flag,
 * which sits between a tap on the delete button and the call to onRemove.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock

/**
 * isActiveScope and isIndexingThis default to false and onOpen to a no-op. A caller that passes
 * only directory, onReindex and onRemove therefore gets a plain, idle row whose text column does
 * nothing when tapped.
 */
@Composable
internal fun DirectoryRow(
    directory: IndexedDirectory,
    isActiveScope: Boolean = false,
    isIndexingThis: Boolean = false,
    onOpen: () -> Unit = {},
    onReindex: () -> Unit,
    onRemove: () -> Unit,
) {
    // The flag is kept with remember, not saved state, so an open dialog is lost if the screen is
    // recreated.
    var confirmRemove by remember { mutableStateOf(false) }
    // The weighted text column takes whatever width is left after the icon and the two fixed 44 dp
    // buttons, so a long name or path squeezes the text, never the buttons.
    Row(
        Modifier.fillMaxWidth().padding(vertical = AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the folder name beside it carries the meaning.
        Icon(
            Icons.Default.Folder,
            null,
            tint = AiTheme.colors.accent,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(AiSpacing.sm))
        // Only the text column opens the folder, so taps on the reindex and remove buttons never
        // trigger onOpen.
        Column(Modifier.weight(1f).clickable(onClick = onOpen)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Text(directory.name, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                if (isActiveScope) {
                    StatusPill("Active scope", status = AiStatus.Info)
                }
            }
            // The path is cut to one line with an ellipsis at the end, so a deep path loses its
            // last segments on screen. The full path still appears in the remove dialog.
            Text(
                directory.path,
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            ) {
                Text(
                    "${directory.fileCount} files",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
                // A null lastIndexed shows no age label, only the file count.
                directory.lastIndexed?.let { ts ->
                    val now = Clock.System.now().toEpochMilliseconds()
                    // A lastIndexed later than now gives a negative ms, which falls into "just
                    // now". Integer division truncates, so 5_400_000 ms (90 minutes) shows "1h
                    // ago".
                    val ms = now - ts.toEpochMilliseconds()
                    // The thresholds are checked in order, so each branch sees only ages below its
                    // bound: 150_000 ms gives "indexed 2m ago", 7_200_000 ms gives "indexed 2h
                    // ago" and 172_800_000 ms gives "indexed 2d ago". The clock is read during
                    // composition, so the label only moves on when the row recomposes.
                    val label = when {
                        ms < 60_000L -> "indexed just now"
                        ms < 3_600_000L -> "indexed ${ms / 60_000}m ago"
                        ms < 86_400_000L -> "indexed ${ms / 3_600_000}h ago"
                        else -> "indexed ${ms / 86_400_000}d ago"
                    }
                    Text(label, style = AiTheme.type.caption, color = AiTheme.colors.success.fg)
                }
            }
        }
        // Disabling the button while indexing stops a second reindex of the same folder from this
        // row.
        IconButton(
            onClick = onReindex,
            enabled = !isIndexingThis,
            modifier = Modifier.size(44.dp),
        ) {
            // While indexing, the spinner takes the refresh icon's place inside the disabled
            // button, so the row shows progress without changing its width.
            if (isIndexingThis) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                // Putting the folder name in the content description lets a screen reader tell
                // apart the reindex buttons of different rows. The delete button does the same.
                Icon(Icons.Default.Refresh, "Reindex ${directory.name}")
            }
        }
        // Removal is blocked while this folder is indexing and always goes through the confirm
        // dialog.
        IconButton(onClick = { confirmRemove = true }, enabled = !isIndexingThis, modifier = Modifier.size(44.dp)) {
            Icon(Icons.Default.Delete, "Remove ${directory.name}")
        }
    }

    // Confirm clears the flag before calling onRemove, so the dialog closes even if the row stays
    // in the list.
    if (confirmRemove) {
        // Tapping outside or pressing back runs onDismissRequest, which only clears the flag, so
        // onRemove is never called except through the Remove button.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            icon = { Icon(Icons.Default.WarningAmber, null) },
            title = { Text("Remove folder?") },
            text = {
                Text("${directory.path} will no longer be indexed.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    onRemove()
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("Cancel") }
            },
        )
    }
}
