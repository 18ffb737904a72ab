/*
 * Draws one lazy-list row for a file: an icon, the file's relative path on a single line, and a
 * divider under the row. Every row reads and writes the same MutableState that holds the current
 * selection. Writing that state marks the tapped file as selected, and every row compares its own
 * file against it to decide its highlight.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/** One row of the file list; tapping it makes that file the selected one. */
private class DependenciesScreenItemContent(
    private val items: List<Any?>,
    private val selectedFile: MutableState<FileListResult?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                // Each entry in items must be a non-null FileListResult at every index this row is
                // asked to draw, or this cast throws.
                val file = items[index] as FileListResult
                // Paths are compared rather than object identity, so a new result object for the
                // same path still shows as selected.
                val isSelected = file.fullPath == selectedFile.value?.fullPath
                // Modifiers apply from outside in. The tint comes before the padding, so it fills
                // the whole row. The press handler also comes before the padding, so taps on the
                // padded margin still select the file.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent
                        )
                        .seldaroPress(onClick = { selectedFile.value = file })
                        .padding(horizontal = AiSpacing.md, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The null description marks the icon as decorative, because the path text
                    // beside it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Description,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AiTheme.colors.textTertiary,
                    )
                    Spacer(Modifier.width(AiSpacing.sm))
                    // Long paths are cut to one line with an ellipsis, so every row keeps the same
                    // height.
                    Text(
                        file.relativePath,
                        color = AiTheme.colors.textPrimary,
                        style = AiTheme.type.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The divider follows the Row inside the same item, so every item, including the
                // last, ends with one.
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
            }
}
