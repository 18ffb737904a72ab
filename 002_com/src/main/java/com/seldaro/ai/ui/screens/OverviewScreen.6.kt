/*
 * Small composable pieces for an overview screen: the content of a stat card, the re-index and
 * remove icons for each directory, and the text and buttons of a remove-confirmation prompt. The
 * confirm and cancel buttons share a MutableState<Boolean> that the caller owns. Both set it to
 * false to close the prompt, and only the confirm button then calls onRemove.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.theme.AiTheme

// Content of an overview stat card.
@Composable
private fun ColumnScope.OverviewStatBody(label: String, value: String, icon: ImageVector) {
    MetricStat(label, value, icon = icon)
}

// A status dot while this directory is being indexed, otherwise the re-index icon.
@Composable
private fun DirectoryReindexIcon(isIndexingThis: Boolean, directory: IndexedDirectory) {
    if (isIndexingThis) {
        StatusDot(AiStatus.Info, pulsing = true)
    } else {
        // The content description includes the directory name, so each row's icon is announced
        // distinctly by accessibility services.
        Icon(Icons.Default.Refresh, "Re-index ${directory.name}", Modifier.size(18.dp))
    }
}

@Composable
private fun DirectoryRemoveIcon(directory: IndexedDirectory) {
    // Tinted with the theme's danger foreground colour to mark the action as destructive.
    Icon(
        Icons.Default.Delete,
        "Remove ${directory.name}",
        Modifier.size(18.dp),
        tint = AiTheme.colors.danger.fg,
    )
}

@Composable
private fun DirectoryConfirmText(directory: IndexedDirectory) {
    Text("Remove \"${directory.name}\" and all indexed data (files, symbols, chunks) for it? This cannot be undone.")
}

@Composable
private fun DirectoryConfirmButton(onRemove: () -> Unit, confirmRemove: MutableState<Boolean>) {
    // The flag is cleared before onRemove runs, so the prompt is already marked closed when the
    // removal starts.
    DangerButton("Remove", { confirmRemove.value = false; onRemove() })
}

@Composable
private fun DirectoryCancelButton(confirmRemove: MutableState<Boolean>) {
    // Only clears the flag; nothing is removed.
    GhostButton("Cancel", { confirmRemove.value = false })
}
