/*
 * Draws one clickable row in a list of files for browsing code chunks, and loads that file's
 * chunks when the row is tapped. The row is highlighted when its full path matches the shared
 * selected path. A tap first updates the shared selection, chunk and filter states, then fetches
 * the chunks in a coroutine. The fetched list replaces the chunk state once it arrives. All three
 * states are held by the caller, so other composables reading them see each change.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChunkBrowserFileItem(
    private val items: List<FileListResult>,
    private val coroutineScope: CoroutineScope,
    private val repository: AppDataRepository,
    private val selectedFilePath: MutableState<String?>,
    private val chunks: MutableState<List<CodeChunk>>,
    private val kindFilter: MutableState<String?>
) {
    /**
     * Lazy list code calls this with an index that must lie within items, or the lookup on the
     * next line throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val file = items[index]
        // Paths are matched by full path, so two files with the same name in different folders are
        // told apart.
        val selected = file.fullPath == selectedFilePath.value
        Row(
            modifier =
            Modifier
                .fillMaxWidth()
                .background(if (selected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                .seldaroPress(
                    onClick =
                    remember(file, coroutineScope, repository) {
                        {
                            // The selection, chunk and filter state are reset before the fetch
                            // starts. The row highlights at once, and chunks from the file chosen
                            // before are not shown while the new ones load.
                            selectedFilePath.value = file.fullPath
                            chunks.value = emptyList()
                            kindFilter.value = null
                            coroutineScope.launch {
                                try {
                                    // The fetched list replaces the empty list set just above.
                                    // This only happens if the call returns normally.
                                    chunks.value = repository.fileChunks(file.fullPath, null)
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so the coroutine stops as cancelled
                                    // instead of being logged as a load failure.
                                    throw e
                                } catch (e: Exception) {
                                    // On any other error the failure is only logged, and the chunk
                                    // list stays empty.
                                    Logger.e("ChunkBrowser", "Failed to load chunks for ${file.fullPath}", e)
                                }
                            }
                        }
                    }
                )
                .padding(horizontal = AiSpacing.md, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = Icons.Default.Description, null, modifier = Modifier.size(14.dp), tint = AiTheme.colors.accent)
            // A weight of 1 gives this column the width left after the icon, so a long name is cut
            // with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                // Only the part after the last slash is shown: "src/app/Main.kt" becomes
                // "Main.kt", and a path with no slash is shown whole.
                Text(
                    text = file.relativePath.substringAfterLast('/'),
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The badge appears only when a language is known. It uses the palette colour
                    // for text and that colour at 14% alpha for its background.
                    file.language?.let { language ->
                        val lc = AiPalette.language(language)
                        Surface(
                            shape = RoundedCornerShape(AiRadius.xs),
                            color = lc.copy(alpha = 0.14f)
                        ) {
                            Box(modifier = Modifier.padding(horizontal = AiSpacing.xxs, vertical = 2.dp)) {
                                Text(
                                    text = language.uppercase(),
                                    style = AiTheme.type.micro,
                                    color = lc
                                )
                            }
                        }
                    }
                    // The count comes from symbolCount but is labelled as chunks.
                    Text(
                        text = "${file.symbolCount} chunks",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary
                    )
                }
            }
        }
    }
}
