/*
 * Private Compose helpers for a chunk browser screen: a file search handler, lazy-list builders
 * for file and chunk rows, a kind filter label with its dropdown entries, and the pieces of a
 * chunk row. Screen state is passed in as MutableState holders owned by the caller, read through
 * chunksValue and kindFilterValue and written through the set helpers. Picking a dropdown entry
 * writes kindFilter and then closes the menu through kindExpanded.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope

// ── File search field ────────────────────────────────────────────────────────

private fun fileSearchChanged(fileSearch: MutableState<String>, text: String) {
    // Hands the typed text to the setFileSearch helper, which writes it into the shared holder.
    setFileSearch(fileSearch, text)
}

// ── File list items ──────────────────────────────────────────────────────────

private fun LazyListScope.fileItems(
    filteredFiles: List<FileListResult>,
    scope: CoroutineScope,
    repository: AppDataRepository,
    selectedFilePath: MutableState<String?>,
    chunks: MutableState<List<CodeChunk>>,
    kindFilter: MutableState<String?>,
) {
    // Rows are keyed by fullPath, so each row keeps its identity while the filter changes; paths
    // must be unique, because duplicate keys in a lazy list throw.
    items(filteredFiles, key = { it.fullPath }) { file ->
        FileListItem(
            file = file,
            scope = scope,
            repository = repository,
            selectedFilePath = selectedFilePath,
            chunks = chunks,
            kindFilter = kindFilter,
        )
    }
}

// ── Kind filter ──────────────────────────────────────────────────────────────

@Composable
private fun kindFilterLabel(kindFilter: MutableState<String?>, chunks: MutableState<List<CodeChunk>>) {
    // A null filter shows the total over all chunks, for example "All (5)" when five chunks are
    // loaded.
    val label = kindFilterValue(kindFilter) ?: "All (${chunksValue(chunks).size})"
    Text(text = label, style = AiTheme.type.caption)
}

@Composable
private fun ColumnScope.kindMenuItems(
    uniqueKinds: List<String>,
    chunks: MutableState<List<CodeChunk>>,
    kindFilter: MutableState<String?>,
    kindExpanded: MutableState<Boolean>,
) {
    // The "All" entry resets the filter to null and closes the menu.
    DropdownMenuItem(
        text = { Text("All (${chunksValue(chunks).size})") },
        onClick = {
            setKindFilter(kindFilter, null)
            setKindExpanded(kindExpanded, false)
        },
    )
    uniqueKinds.forEach { kind ->
        val count = chunksValue(chunks).count { it.kind == kind }
        DropdownMenuItem(
            text = { Text("$kind ($count)") },
            onClick = {
                setKindFilter(kindFilter, kind)
                setKindExpanded(kindExpanded, false)
            },
        )
    }
}

// ── Chunk items ──────────────────────────────────────────────────────────────

private fun LazyListScope.chunkItems(filteredChunks: List<CodeChunk>) {
    // The index is ignored and no key is given, so rows are identified by their position.
    itemsIndexed(filteredChunks) { _, chunk ->
        ChunkRow(chunk)
    }
}

// ── Chunk row ────────────────────────────────────────────────────────────────

@Composable
private fun chunkKindLabel(chunk: CodeChunk, kindIdentity: Color) {
    // The kind text uses the colour passed in by the caller.
    Text(
        text = chunk.kind,
        color = kindIdentity,
        style = AiTheme.type.overline,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun chunkLineRange(chunk: CodeChunk) {
    // Renders the inclusive range, for example "L10-24" for start 10 and end 24.
    Text(
        text = "L${chunk.startLine}-${chunk.endLine}",
        color = AiTheme.colors.textTertiary,
        style = AiTheme.type.codeSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun chunkPreview(chunk: CodeChunk) {
    // Content longer than 300 characters is cut to 300 plus "...", so 450 characters show as 303;
    // maxLines then clips at 12 lines with an ellipsis.
    Text(
        text = if (chunk.content.length > 300) chunk.content.take(300) + "..." else chunk.content,
        color = AiTheme.colors.textPrimary,
        style = AiTheme.type.codeSmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 12,
        modifier = Modifier.padding(AiSpacing.sm),
    )
}
