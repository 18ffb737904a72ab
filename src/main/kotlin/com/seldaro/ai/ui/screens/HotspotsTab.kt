/*
 * Shows the git change hotspots the caller has already computed for one history window. It does no
 * loading or sorting, so rows appear in the order of the list given. An empty list fills the
 * available space with a centred message whose wording depends on the window.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ai.indexer.FileHotspot
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Lists files with their commit counts for the given history window, or a centred message when the
 * list is empty.
 */
@Composable
internal fun HotspotsTab(hotspots: List<FileHotspot>, window: HistoryWindow) = Column(
    modifier            = Modifier,
    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
) {
    if (hotspots.isEmpty()) {
        // fillMaxSize lets the message centre itself in whatever space the parent gives the tab.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A window whose sinceArg is null gets the generic message; any other window names its
            // label in the empty-state text.
            Text(
                text  = if (window.sinceArg == null) "No hotspots found"
                        else "No files changed in the last ${window.label}",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.body,
            )
        }
    } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            // Each path is the item key, so paths must be unique in the list; Compose throws on
            // duplicate keys in a LazyColumn.
            items(hotspots, key = { it.filePath }) { hotspot ->
                Column(modifier = Modifier.fillMaxWidth().padding(AiSpacing.sm)) {
                    // A monospace face keeps path characters aligned from row to row.
                    Text(
                        text       = hotspot.filePath,
                        style      = AiTheme.type.body.copy(fontFamily = FontFamily.Monospace),
                        color      = AiTheme.colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The count is shown as given with a fixed suffix, so a changeCount of 3 reads
                    // "3 commits".
                    Text(
                        text  = "${hotspot.changeCount} commits",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                }
            }
        }
    }
}
