/*
 * Formats large counts as short truncated labels and draws one clickable card that summarizes an
 * indexed directory. The card shows a folder tile, the name with an optional Active badge, the
 * path, the file count and an indexed marker, then a trailing arrow. The isActive flag drives the
 * accent colours in both the tile and the badge. Clicks go straight to the caller's onClick.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** 1234567 -> "1.2M+", 12345 -> "12.3K+", else raw. */
fun formatStat(n: Long): String = when {
    // Integer division truncates and does not round, so 1,999,999 gives "1.9M+" and 1,050,000
    // gives "1.0M+".
    n >= 1_000_000 -> "${n / 1_000_000}.${(n % 1_000_000) / 100_000}M+"
    // Values up to 999,999 land here, so 999,999 becomes "999.9K+". Negative values fail both
    // checks and are printed raw.
    n >= 1_000 -> "${n / 1_000}.${(n % 1_000) / 100}K+"
    else -> "$n"
}

@Composable
fun ProjectRow(project: IndexedDirectory, isActive: Boolean, onClick: () -> Unit) {
    val colors = AiTheme.colors
    // Passing onClick to PanelCard makes the whole card the click target, so the row has no
    // separate buttons.
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = AiSpacing.lg, vertical = AiSpacing.md), onClick = onClick) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // The icon tile gets a faint accent fill only when the row is active, and the panelAlt
            // colour otherwise.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(AiRadius.sm))
                    .background(if (isActive) colors.accent.copy(alpha = 0.12f) else colors.panelAlt),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description marks the icon as decorative, so screen readers
                // skip it.
                Icon(Icons.Default.Folder, null, Modifier.size(18.dp), tint = if (isActive) colors.accent else colors.textSecondary)
            }
            // weight(1f) gives this column all the leftover width, so a long path shrinks here
            // while the count and arrow keep their space.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Text(project.name, color = colors.textPrimary, style = AiTheme.type.bodyStrong)
                    if (isActive) {
                        Box(Modifier.clip(RoundedCornerShape(AiRadius.xs)).background(colors.accent.copy(alpha = 0.12f))) {
                            Text("Active", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = colors.accent, style = AiTheme.type.caption)
                        }
                    }
                }
                Text(project.path, color = colors.textSecondary, style = AiTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The count is printed as is, without formatStat, so 12345 shows as "12345 files".
                Text("${project.fileCount} files", color = colors.textPrimary, style = AiTheme.type.numeric)
                // Only whether lastIndexed is present is checked; its value is never shown.
                if (project.lastIndexed != null) Text("Indexed", color = colors.textTertiary, style = AiTheme.type.caption)
            }
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(15.dp), tint = colors.textTertiary)
        }
    }
}
