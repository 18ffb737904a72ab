/*
 * Shows a two-pane view for browsing indexed source files by directory and inspecting their import
 * relationships. When no file is selected, it shows a list of possibly unused symbols instead. All
 * state lives in remembered Compose variables inside DependenciesScreen. Two LaunchedEffects,
 * keyed on the selected directory and the selected file, pull data from AppDataRepository and
 * write it back into that state, which recomposition then renders. Choosing a directory always
 * clears the selected file, so the right pane falls back to the unused-symbol list until a new
 * file is picked.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.TintedPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Holds and loads all of its own state; the repository is its only input, and every repository
 * failure is swallowed so the screen keeps whatever it last showed.
 */
@Composable
fun DependenciesScreen(repository: AppDataRepository) {
    val scope = rememberCoroutineScope()

    var files             by remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    var directories       by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    // Null means the "All" chip and is passed as-is to listFiles and findUnreferencedSymbols.
    var selectedDirId     by remember { mutableStateOf<Long?>(null) }
    // Non-null switches the right pane from the unused-symbol list to the import tabs for this
    // file.
    var selectedFile      by remember { mutableStateOf<FileListResult?>(null) }
    var imports           by remember { mutableStateOf<List<FileImport>>(emptyList()) }
    var importedBy        by remember { mutableStateOf<List<String>>(emptyList()) }
    var moduleRefs        by remember { mutableStateOf<List<CrossReferenceResult>>(emptyList()) }
    var deadCode          by remember { mutableStateOf<List<DeadCodeResult>>(emptyList()) }
    // Starts true so the file list shows the loading state before the first fetch finishes.
    var isLoading         by remember { mutableStateOf(true) }
    // Tab 0 is Imports and tab 1 is Imported By; it is not reset when another file is picked, so
    // the chosen tab carries over.
    var activeTab         by remember { mutableStateOf(0) }

    // The callback writes state only when the reported id differs, so a repeated report of the
    // same id does not clear the open file.
    ActiveProjectScope(directories) { dirId ->
        if (dirId != selectedDirId) { selectedDirId = dirId; selectedFile = null }
    }

    // Restarts on every directory change, cancelling any run still in progress; the directory
    // chips are refetched each time as well.
    LaunchedEffect(selectedDirId) {
        try {
            isLoading = true
            directories = repository.fetchAllDirectories()
            // If either fetch throws, files keeps the previous directory's list.
            files = repository.listFiles(selectedDirId)
        } catch (_: Exception) {
        } finally {
            // Runs on failure and cancellation too, so the spinner cannot stay up after an error.
            isLoading = false
        }
        // Unused symbols are loaded separately, even when the file list failed
        try {
            deadCode = repository.findUnreferencedSymbols(selectedDirId)
        } catch (_: Exception) {}
    }

    // When the selection is cleared this returns at once, leaving the old imports and importedBy
    // in place; they are hidden because the right pane shows the unused-symbol view while
    // selectedFile is null.
    LaunchedEffect(selectedFile) {
        val file = selectedFile ?: return@LaunchedEffect
        try {
            // The file is looked up again by fullPath to get the id and paths the import queries
            // take; if no record matches, the previous file's lists stay.
            val fullFile = repository.fetchFileByPath(file.fullPath) ?: return@LaunchedEffect
            imports = repository.getImportsForFile(fullFile.id)
            // Both the absolute and the relative path are passed, so the repository can match
            // importers that refer to the file either way.
            importedBy = repository.getImportedBy(fullFile.fullPath, fullFile.relativePath)
        } catch (_: Exception) {}
    }

    Row(modifier = Modifier.fillMaxSize()) {
        // The left pane has a fixed width of 300dp; the right pane takes the rest through
        // weight(1f).
        Column(
            modifier = Modifier
                .width(300.dp)
                .fillMaxHeight()
                .background(AiTheme.colors.panel)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(AiSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)
            ) {
                // "All" clears the selection just as a directory chip does, so switching scope
                // never leaves a file from another directory open.
                FilterChip(selected = selectedDirId == null, onClick = { selectedDirId = null; selectedFile = null }, label = { Text("All", style = AiTheme.type.caption) }, modifier = Modifier.height(28.dp))
                directories.forEach { dir ->
                    FilterChip(selected = selectedDirId == dir.id, onClick = { selectedDirId = dir.id; selectedFile = null }, label = { Text(dir.name, style = AiTheme.type.caption) }, modifier = Modifier.height(28.dp))
                }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            if (isLoading) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingState(label = "Loading files…")
            }
            else LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Clicking a row only sets selectedFile; the LaunchedEffect keyed on it loads the
                // imports.
                items(files) { file ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { selectedFile = file }.padding(horizontal = AiSpacing.sm, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        LanguageBadge(file.language)
                        // Only the part after the last '/' is shown, so "src/app/Main.kt" reads
                        // "Main.kt"; a path with no '/' is shown whole.
                        Text(file.relativePath.substringAfterLast('/'), style = AiTheme.type.code, color = AiTheme.colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Text("${file.symbolCount}", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                    }
                }
            }
        }

        VerticalDivider(color = AiTheme.colors.border)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(AiSpacing.lg)
        ) {
            if (selectedFile == null) {
                PageHeader("Dependency Analysis", subtitle = "Select a file to see its imports and dependents, or browse potentially unused symbols below.")
                SectionLabel("Potentially Unused Symbols (${deadCode.size})")
                Spacer(Modifier.height(AiSpacing.sm))
                if (deadCode.isEmpty()) {
                    Text("No unreferenced symbols found.", color = AiTheme.colors.textSecondary, style = AiTheme.type.body)
                } else {
                    LazyColumn {
                        items(deadCode) { item ->
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(item.symbolName, style = AiTheme.type.code, color = AiTheme.colors.textPrimary)
                                Text("(${item.kind})", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                                Text("in ${item.relativePath}:${item.lineNumber}", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                            }
                        }
                    }
                }
            } else {
                // A delegated var cannot be smart-cast, so each read inside this branch uses !!
                // after the null check above.
                Text(selectedFile!!.relativePath, color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
                Spacer(Modifier.height(AiSpacing.xs))
                // Reads, for example, "kotlin | 12 symbols", or "unknown | 0 symbols" when the
                // language is null.
                Text("${selectedFile!!.language ?: "unknown"} | ${selectedFile!!.symbolCount} symbols", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                Spacer(Modifier.height(AiSpacing.lg))

                PrimaryTabRow(selectedTabIndex = activeTab) {
                    Tab(selected = activeTab == 0, onClick = { activeTab = 0 }, text = { Text("Imports (${imports.size})") })
                    Tab(selected = activeTab == 1, onClick = { activeTab = 1 }, text = { Text("Imported By (${importedBy.size})") })
                }
                Spacer(Modifier.height(AiSpacing.sm))

                // Only 0 and 1 are handled; any other value renders nothing under the tabs.
                when (activeTab) {
                    0 -> if (imports.isEmpty()) {
                        Text("No imports found.", color = AiTheme.colors.textSecondary, style = AiTheme.type.body)
                    } else LazyColumn {
                        items(imports) { imp ->
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                RelationshipBadge(imp.kind)
                                Text(imp.importedName, style = AiTheme.type.code, color = AiTheme.colors.textPrimary)
                                // The resolved target is shown only when the import was matched to
                                // a path.
                                if (imp.importedPath != null) {
                                    Text("-> ${imp.importedPath}", style = AiTheme.type.caption, color = AiTheme.colors.success.fg)
                                }
                            }
                        }
                    }
                    1 -> if (importedBy.isEmpty()) {
                        Text("No files import this file.", color = AiTheme.colors.textSecondary, style = AiTheme.type.body)
                    } else LazyColumn {
                        items(importedBy) { path ->
                            Text(path, style = AiTheme.type.code, color = AiTheme.colors.textPrimary, modifier = Modifier.padding(vertical = AiSpacing.xs))
                        }
                    }
                }
            }
        }
    }
}

/** The file's language as a small tinted tag. */
@Composable
private fun LanguageBadge(language: String?) {
    // A null language is labelled "unknown" but still passed as null to AiPalette.language to pick
    // the colour.
    TintedPill(text = language ?: "unknown", color = AiPalette.language(language))
}

/** The import's kind (for example "import" or "include") as a small neutral tag. */
@Composable
private fun RelationshipBadge(kind: String?) {
    // A null kind is labelled "import"; the colour is always the secondary text colour, unlike the
    // per-language colours.
    TintedPill(text = kind ?: "import", color = AiTheme.colors.textSecondary)
}
