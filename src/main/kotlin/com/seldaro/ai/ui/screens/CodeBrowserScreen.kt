/*
 * Shows a two-pane browser over indexed source files read through an AppDataRepository. The left
 * pane picks a directory and a language, lists the matching files and reveals them a page at a
 * time. The right pane shows the chosen file's symbol outline and its highlighted lines. All state
 * is remembered Compose state inside CodeBrowserScreen, and repository reads run either in effects
 * keyed on the directory and language or in a coroutine started by a file tap. Choosing a
 * directory clears the open file, a list reload resets paging, and a tap fetches the file first
 * and its structure second, with failures logged and shown in one banner.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.util.detectLanguage
import com.seldaro.ai.util.rememberHighlightedAnnotatedString
import com.seldaro.ui.component.premium.seldaroPress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Log tag passed to Logger by all three failure paths on this screen.
 */
private const val TAG = "CodeBrowserScreen"

/**
 * Two-pane code browser: directory and language filters with a paged file list on the left,
 * and the selected file's symbol outline and syntax-highlighted content on the right.
 */
@Composable
fun CodeBrowserScreen(repository: AppDataRepository, modifier: Modifier = Modifier) {
    // Used only by the file-row tap handler; the loads above and below run inside their own
    // LaunchedEffect scopes.
    val scope = rememberCoroutineScope()
    // Filled by the first effect; its size decides whether directory chips are drawn.
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    // Null until the project scope callback or a chip picks a directory; while it is null the
    // reload effect fetches nothing.
    var selectedDirId by remember { mutableStateOf<Long?>(null) }
    // Holds at most 500 entries, because listFiles is called with that limit; only the first
    // visibleCount of them are drawn.
    var files by remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    // Drives the right pane, where null shows the empty state; it is set by a tap's fetch and
    // cleared when the directory changes.
    var selectedFile by remember { mutableStateOf<IndexedFile?>(null) }
    // Outline entries for the last file whose structure loaded; they are read only while
    // selectedFile is non-null.
    var fileStructure by remember { mutableStateOf<List<FileStructureEntry>>(emptyList()) }
    // Null means no filter; it is a key of the reload effect, so any change refetches the list.
    var filterLanguage by remember { mutableStateOf<String?>(null) }
    // Counts are fetched without the language filter, so chip counts describe the whole directory
    // and do not shrink when a filter is on.
    var languageCounts by remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Starts at one page and is reset to PAGE_SIZE after every successful reload.
    var visibleCount by remember { mutableStateOf(PAGE_SIZE) }
    // Handle to the latest tap's load, kept so the next tap can cancel it before launching
    // another.
    var fileLoadJob by remember { mutableStateOf<Job?>(null) }

    // Load directories on mount
    LaunchedEffect(Unit) {
        try {
            // Keyed on Unit, so this runs once per entry into composition and the directory list
            // is not refreshed afterwards.
            directories = repository.fetchAllDirectories()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load directories", e)
            // The directory list stays empty, so no directory chips are drawn.
            errorMessage = "Failed to load directories: ${e.message}"
        }
    }

    // Switching directory through the project scope clears the selected file
    ActiveProjectScope(directories, true) { id ->
        if (id != selectedDirId) {
            // Acts only when the reported id differs, so reporting the current id again leaves the
            // open file alone; the new id restarts the reload effect.
            selectedDirId = id
            // The old file belongs to another directory, so the viewer falls back to its empty
            // state.
            selectedFile = null
        }
    }

    // Reload files and language counts when the directory or language filter changes
    LaunchedEffect(selectedDirId, filterLanguage) {
        // Copied into a local so the non-null smart cast holds across the suspending calls below.
        val dirId = selectedDirId
        // With no directory chosen nothing is fetched, and the previous list stays on screen.
        if (dirId != null) {
            try {
                // Filtered by filterLanguage and capped at 500 entries, so only the first 500 rows
                // the repository returns can ever be shown.
                files = repository.listFiles(dirId, language = filterLanguage, limit = 500)
                languageCounts = repository.languageCountsForDirectory(dirId)
                // Paging restarts only after both reads succeed; if either throws, visibleCount
                // keeps its old value.
                visibleCount = PAGE_SIZE
            } catch (e: CancellationException) {
                // Compose cancels this effect when a key changes mid-load; rethrowing lets that
                // cancellation finish instead of turning into an error banner.
                throw e
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load files for directory $dirId", e)
                // Whichever of files and languageCounts had not yet been replaced keeps its
                // earlier value.
                errorMessage = "Failed to load files: ${e.message}"
            }
        }
    }

    // Main layout: file list panel beside the file viewer
    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // File list panel — 30% weight, clamped between 200dp and 360dp wide
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(min = 200.dp, max = 360.dp)
                .weight(0.3f)
                .background(AiTheme.colors.panel),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Directory selector chips
            if (directories.size > 1) {
                // Chips appear only when there are two or more directories; with fewer, the
                // directory comes from the project scope callback alone.
                Row(
                    modifier = Modifier.padding(AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A chip sets the directory without the id comparison used by the callback, so
                    // tapping the current chip again still clears the open file.
                    directories.forEach { dir ->
                        FilterChip(
                            selected = selectedDirId == dir.id,
                            onClick = {
                                selectedDirId = dir.id
                                selectedFile = null
                            },
                            label = {
                                Text(dir.name, style = AiTheme.type.caption)
                            },
                        )
                    }
                }
            }

            // Language filter chips
            if (languageCounts.isNotEmpty()) {
                // Scrolls sideways because "All" plus one chip per language can be wider than the
                // 360dp panel cap.
                Row(
                    modifier = Modifier
                        .padding(horizontal = AiSpacing.sm)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Setting the filter to null restarts the reload effect with no language.
                    FilterChip(
                        selected = filterLanguage == null,
                        onClick = { filterLanguage = null },
                        label = { Text("All") },
                    )
                    // Most common language first, with ties kept in map order; for example
                    // {kotlin=40, xml=12} gives "kotlin (40)" then "xml (12)". Tapping the
                    // selected chip again toggles the filter back to null.
                    languageCounts.entries.sortedByDescending { it.value }.forEach { (lang, count) ->
                        FilterChip(
                            selected = filterLanguage == lang,
                            onClick = {
                                filterLanguage = if (filterLanguage == lang) null else lang
                            },
                            label = { Text("$lang ($count)", style = AiTheme.type.caption) },
                        )
                    }
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // File list — independent LazyColumn with its own scroll region.
            // Item count is capped with a "Load More" button at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f),
            ) {
                // Example: with 250 files and visibleCount 100, only 100 rows are drawn and the
                // Load More item covers the rest.
                val displayFiles = files.take(visibleCount)
                // Selection is matched by fullPath, not position, so the highlight follows the
                // file across reloads that return it at another index.
                items(displayFiles) { file ->
                    val isSelected = selectedFile?.fullPath == file.fullPath
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .seldaroPress {
                                // Each tap starts its own coroutine in the screen's scope, which
                                // is cancelled when the screen leaves composition or on the next tap.
                                fileLoadJob?.cancel()
                                // A new load starts on every tap, including a tap on the row that
                                // is already selected, which refetches it.
                                fileLoadJob = scope.launch {
                                    try {
                                        // The structure is fetched only after the file read
                                        // returns, and by the path on the fetched record.
                                        selectedFile = repository.fetchFileByPath(file.fullPath)
                                        // If the fetch returns null, fileStructure keeps its old
                                        // entries, but the viewer shows the empty state because
                                        // selectedFile is null.
                                        selectedFile?.let { sf ->
                                            fileStructure = repository.getFileStructure(sf.fullPath)
                                        }
                                    } catch (e: CancellationException) {
                                        // Cancellation from a newer tap or from leaving
                                        // composition must propagate rather than show a banner.
                                        throw e
                                    } catch (e: Exception) {
                                        Logger.e(TAG, "Failed to load file ${file.fullPath}", e)
                                        errorMessage = "Failed to load file: ${e.message}"
                                    }
                                }
                            }
                            .background(if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else AiTheme.colors.panel)
                            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                    ) {
                        // Kept to one ellipsized line so long paths do not wrap and push down the
                        // badge row.
                        Text(
                            text = file.relativePath,
                            color = if (isSelected) AiTheme.colors.textPrimary else AiTheme.colors.textSecondary,
                            style = AiTheme.type.code,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                        Row(
                            modifier = Modifier.padding(top = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The colour is looked up from AiPalette by language name, the same
                            // lookup that tints the viewer header badge.
                            val langColor = AiPalette.language(file.language)
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(AiRadius.xs))
                                    .background(langColor.copy(alpha = 0.14f))
                                    .padding(horizontal = AiSpacing.xs + 2.dp, vertical = 1.dp),
                            ) {
                                // A null language is labelled "unknown", here and in the header.
                                Text(
                                    text = file.language ?: "unknown",
                                    color = langColor,
                                    style = AiTheme.type.overline,
                                )
                            }
                            // A missing size is shown as "0 B".
                            Text(
                                text = formatFileSize((file.sizeBytes ?: 0).toLong()),
                                color = AiTheme.colors.textTertiary,
                                style = AiTheme.type.overline,
                            )
                        }
                    }
                }
                // "Load More" button
                if (visibleCount < files.size) {
                    // Present only while some rows are still hidden.
                    item {
                        val remaining = files.size - visibleCount
                        // Example: with 250 files and 200 shown, remaining is 50 and nextChunk is
                        // 50, so the label reads "Load 50 more (50 remaining)".
                        val nextChunk = minOf(PAGE_SIZE, remaining)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .seldaroPress {
                                    // Clamped to files.size, so the last tap makes visibleCount
                                    // equal the list size and the item disappears; with the 500
                                    // cap and 100-row pages, four taps reveal everything.
                                    visibleCount = minOf(visibleCount + PAGE_SIZE, files.size)
                                }
                                .heightIn(min = 44.dp)
                                .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Default.ExpandMore,
                                contentDescription = "Load more files",
                                modifier = Modifier.size(18.dp),
                                tint = AiTheme.colors.accent,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "Load $nextChunk more ($remaining remaining)",
                                style = AiTheme.type.bodyStrong,
                                color = AiTheme.colors.accent,
                            )
                        }
                    }
                }
            }
        }

        // Sits between the width-clamped list panel and the viewer, which takes the rest of the
        // width.
        VerticalDivider(color = AiTheme.colors.border)

        // File content viewer — takes remaining width, full height
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shown above the viewer whether or not a file is open.
            if (errorMessage != null) {
                ErrorBanner(errorMessage!!)
            }

            // Read once into a local so the non-null smart cast holds for the rest of this block.
            val file = selectedFile
            if (file == null) {
                EmptyStateView(
                    title = "No file selected",
                    description = "Select a file from the list to browse its contents",
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                )
            } else {
                // File header bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AiTheme.colors.panelAlt)
                        .padding(AiSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = file.relativePath,
                        modifier = Modifier.weight(1f),
                        color = AiTheme.colors.textPrimary,
                        style = AiTheme.type.code,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // Uses the same palette lookup as the list row badge, so a file's colour
                    // matches in both panes.
                    val identityColor = AiPalette.language(file.language)
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(AiRadius.xs))
                            .background(identityColor.copy(alpha = 0.14f))
                            .padding(horizontal = AiSpacing.xs + 2.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = file.language ?: "unknown",
                            color = identityColor,
                            style = AiTheme.type.overline,
                        )
                    }
                    Spacer(Modifier.width(AiSpacing.sm))
                    // A missing size is shown as "0 B"; here the size uses the numeric style.
                    Text(
                        text = formatFileSize((file.sizeBytes ?: 0L).toLong()),
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.numeric,
                    )
                }

                // Symbol outline
                if (fileStructure.isNotEmpty()) {
                    // The header and outline are drawn only when the last structure load returned
                    // entries.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(AiTheme.colors.panel)
                            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                    ) {
                        SectionLabel("Symbol Outline (${fileStructure.size})")
                    }
                    // Has its own scroll region, 80dp to 400dp tall, so a long outline cannot push
                    // the content viewer off screen.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 80.dp, max = 400.dp)
                            .background(AiTheme.colors.panel),
                    ) {
                        items(fileStructure) { entry ->
                            SymbolOutlineItem(entry = entry)
                        }
                    }
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }

                // Content viewer — separate LazyColumn (independent nested scroll region).
                val rawContent = file.content
                if (rawContent != null) {
                    // A stored language takes priority; the path-based guess is used only when
                    // none was stored.
                    val detectedLang = file.language ?: detectLanguage(file.fullPath)
                    // The line ranges below are computed from rawContent, so slicing assumes this
                    // highlighted text has the same characters at the same offsets.
                    val storedHighlighted = rememberHighlightedAnnotatedString(rawContent, detectedLang)

                    // Character ranges of each line of the raw content, split on '\n'.
                    // Each line is rendered as a slice of the highlighted text so its color spans are kept,
                    // and empty lines still show as blank rows.
                    val lines = remember(rawContent) {
                        // Example: "a\n\nb" yields 0..0, an empty range starting at 2, and 3..3,
                        // which gives three rows.
                        val result = mutableListOf<IntRange>()
                        var start = 0
                        for (i in rawContent.indices) {
                            if (rawContent[i] == '\n') {
                                result.add(start until i)
                                start = i + 1
                            }
                        }
                        // The last line is added after the loop, so content ending in '\n' gets a
                        // trailing blank row, and empty content gets one blank row numbered 1.
                        result.add(start until rawContent.length)
                        result
                    }
                    // weight(1f) gives this list whatever height the header and outline leave.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(AiSpacing.xs),
                    ) {
                        items(lines.size) { globalIndex ->
                            val lineRange = lines[globalIndex]
                            // An empty `until` range has last one below first (2 until 2 has first
                            // 2 and last 1), so this test separates empty lines from others.
                            val lineText = if (lineRange.first <= lineRange.last) {
                                // last is inclusive, so +1 turns it into the exclusive end that
                                // subSequence expects.
                                storedHighlighted.subSequence(lineRange.first, lineRange.last + 1)
                            } else {
                                // Empty line
                                storedHighlighted.subSequence(0, 0)
                            }
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    text = "${globalIndex + 1}".padStart(4) + " ",
                                    color = AiTheme.colors.textTertiary,
                                    style = AiTheme.type.code,
                                )
                                Text(
                                    text = lineText,
                                    style = AiTheme.type.code,
                                )
                            }
                        }
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "No content available",
                            style = AiTheme.type.body,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Used as both the initial page and the step for each Load More tap; the 500-row cap on a load is
 * separate.
 */
private const val PAGE_SIZE = 100

/**
 * Uses binary steps of 1024. For example, 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576
 * gives "1.0 MB". Sizes of 1024 MB or more are reported in GB with no larger unit.
 */
private fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024) return "${formatOneDecimal(kb)} KB"
    val mb = kb / 1024.0
    if (mb < 1024) return "${formatOneDecimal(mb)} MB"
    val gb = mb / 1024.0
    return "${formatOneDecimal(gb)} GB"
}

private fun formatOneDecimal(value: Double): String {
    // Truncates rather than rounds, so 1.99 becomes 19 and prints "1.9", and 1023.96 KB prints
    // "1023.9 KB" instead of rolling over to MB.
    val scaled = (value * 10).toLong()
    val whole = scaled / 10
    val tenths = scaled % 10
    // For non-negative input, tenths is a single digit, so the two parts are joined directly with
    // a dot.
    return "$whole.$tenths"
}

/** One outline row: the symbol's kind, name and start line. */
@Composable
private fun SymbolOutlineItem(entry: FileStructureEntry) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AiSpacing.md, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The kind string is printed unchanged, in the small overline style, to the left of the
        // name.
        Text(entry.kind, style = AiTheme.type.overline, color = AiTheme.colors.textTertiary)
        // The name takes the spare width and is ellipsized to one line, so the line label stays
        // visible.
        Text(entry.name, style = AiTheme.type.code, color = AiTheme.colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The line label is drawn only when lineNumber is set; for example, 42 becomes "L42".
        entry.lineNumber?.let { Text("L$it", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary) }
    }
}
