/*
 * Renders one row of a lazy file list for the item at the given index. The row is highlighted when
 * the item's fullPath matches the shared selection, and it shows an icon, the relative path cut to
 * one line and a language label. Tapping the row runs a CodeBrowserFileAction. That action
 * receives the coroutine scope, the repository and the selection, structure and error states,
 * which are the screen state the row shares with its caller.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress
import kotlinx.coroutines.CoroutineScope

class CodeBrowserItemContent(
    private val items: List<FileListResult>,
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val selectedFile: MutableState<IndexedFile?>,
    private val fileStructure: MutableState<List<FileListResult>>,
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the lookup throws; the lazy list supplies
        // indices from the same list.
        val file: FileListResult = items[index]
        // Selection is matched by path string rather than by object, so a fresh FileListResult
        // with the same fullPath still shows as selected.
        val isSelected: Boolean = selectedFile.value?.fullPath == file.fullPath
        val modifier: Modifier = Modifier.fillMaxWidth()
        // Selected rows get the accent color at 12% opacity; all others stay transparent.
        val backgroundColor: Color = if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent
        val backgroundModifier = modifier.background(backgroundColor)

        // The click handler is only rebuilt when the scope, repository or file changes.
        val rememberedValue: () -> Unit = remember(scope, repository, file) {
            CodeBrowserFileAction(scope, repository, file, selectedFile, fileStructure, errorMessage)
        }

        val pressModifier = backgroundModifier.seldaroPress(onClick = rememberedValue)
        // Sets a minimum height of 44dp so a one-line row still gives a tall enough tap target.
        val modifier_2 = pressModifier.heightIn(min = 44.dp)
        Row(
            modifier = modifier_2.padding(horizontal = AiSpacing.md, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Description, "File", Modifier.size(16.dp), AiTheme.colors.textTertiary)
            Spacer(Modifier.width(AiSpacing.sm))
            // Weight 1 gives the path all width left after the icon and the label, so long paths
            // are ellipsized instead of pushing the label off the row.
            Column(Modifier.weight(1f)) {
                val relativePath: String = file.relativePath
                val bodyStyle: androidx.compose.ui.text.TextStyle = AiTheme.type.body
                Text(
                    relativePath,
                    color = AiTheme.colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = bodyStyle,
                )
            }
            // A missing language shows as empty text, while the palette lookup still receives the
            // null.
            val languageText: String = file.language ?: ""
            Text(languageText, color = AiPalette.language(file.language), style = AiTheme.type.caption)
        }
    }
}
