/*
 * Compose tab that searches the model catalogue through ModelCatalogViewModel and lists the
 * results, each with a download action. It collects five view-model flows and keeps only the typed
 * query and the task filter as local state. A search runs once when the tab first gets a view
 * model and again only when the Search button is pressed, never while typing. The task filter is
 * applied locally to the current results, so switching chips never starts a new search. Each row
 * receives its installed flag and its download state, both looked up by the entry id.
 */
package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelResourcePolicy.formatBytes
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

/**
 * A single lambda instance, created once and shared by every caller.
 */
private val catalogBrowseTabAll: @Composable () -> Unit = { Text("All", style = AiTheme.type.caption) }

/**
 * Searches the catalogue sources, narrows the results by task, and downloads an entry (its licence
 * gate first, where it has one).
 */
@Composable
fun CatalogBrowseTab(vm: ModelCatalogViewModel, modifier: Modifier = Modifier) {
    val results by vm.results.collectAsState()
    val searching by vm.searching.collectAsState()
    val error by vm.error.collectAsState()
    val installed by vm.installed.collectAsState()
    val downloads by vm.downloads.collectAsState()
    var query by remember { mutableStateOf("") }
    var task by remember { mutableStateOf<ModelTask?>(null) }
    // Keyed on vm, so the empty-query search runs once per view-model instance and again only if a
    // different instance is passed.
    LaunchedEffect(vm) { vm.search("") }
    // Rebuilt on each recomposition so the per-row installed check is a set lookup; matching is by
    // id alone, whatever the source.
    val installedIds = installed.map { it.id }.toSet()
    // A null task stands for the All chip and keeps every result.
    val shown = results.filter { task == null || it.task == task }

    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            SearchBar(query, { query = it }, Modifier.weight(1f), placeholder = "Search models (name, family, repository)")
            PrimaryButton(text = "Search", onClick = { vm.search(query) }, loading = searching)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            FilterChip(selected = task == null, onClick = { task = null }, label = catalogBrowseTabAll)
            ModelTask.entries.forEach { t ->
                FilterChip(
                    selected = task == t,
                    onClick = { task = t },
                    label = { Text(t.name.lowercase(), style = AiTheme.type.caption) },
                )
            }
        }
        error?.let { ErrorBanner(it) }
        when {
            // The loader appears only when nothing is listed yet; a repeat search keeps the old
            // list visible while the button shows its loading state.
            searching && results.isEmpty() -> LoadingState(label = "Searching the catalogue…")
            // Reached both when the search returned nothing and when the task filter excludes
            // every result.
            shown.isEmpty() -> Text("No models match.", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // LazyColumn keys must be unique, so the source is prefixed to the id; source "a"
                // with id "m" gives "a:m", distinct from the same id under another source.
                items(shown, key = { it.sourceId + ":" + it.id }) { entry ->
                    CatalogEntryRow(entry, entry.id in installedIds, downloads[entry.id], onDownload = { vm.download(entry) })
                }
            }
        }
    }
}

/**
 * Draws one catalogue entry: name, source and licence pills, an optional description, size and RAM
 * facts, and the download status beside either an Installed pill or a Download button.
 */
@Composable
private fun CatalogEntryRow(
    entry: ModelCatalogEntry,
    installed: Boolean,
    state: ModelDownloadState?,
    onDownload: () -> Unit,
) {
    PanelCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.displayName, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                    StatusPill(entry.sourceId, AiStatus.Neutral)
                    // Licences that need acceptance get a warning pill, which flags the gate shown
                    // before download.
                    StatusPill(entry.license.display, if (entry.license.requiresAcceptance) AiStatus.Warning else AiStatus.Info)
                }
                // A blank description is skipped entirely, so no empty line takes up space.
                if (entry.description.isNotBlank()) {
                    Text(entry.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary, maxLines = 2)
                }
                // The RAM figure is printed unformatted; a minRamGB of 8 reads "8 GB RAM".
                Text(
                    "${entry.task.name.lowercase()} · ${formatBytes(entry.sizeBytes)} · ${entry.minRamGB} GB RAM",
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textTertiary,
                )
                // Progress is read as a fraction and truncated, so 0.456 shows "Downloading 45%";
                // other states add no text here.
                when (state) {
                    is ModelDownloadState.Downloading ->
                        Text("Downloading ${(state.progress * 100).toInt()}%", style = AiTheme.type.caption, color = AiTheme.colors.accent)
                    is ModelDownloadState.Error ->
                        Text(state.message, style = AiTheme.type.caption, color = AiTheme.colors.danger.fg)
                    else -> Unit
                }
            }
            // Any non-null state other than Error, Ready or Idle counts as in flight and disables
            // the button, so the row cannot start a second download; Error re-enables it for a
            // retry.
            val busy = state != null && state !is ModelDownloadState.Error && state !is ModelDownloadState.Ready && state !is ModelDownloadState.Idle
            // Installed takes precedence, so no Download button or busy state shows once the id is
            // installed.
            if (installed) {
                StatusPill("Installed", AiStatus.Success)
            } else {
                SecondaryButton(
                    text = "Download",
                    onClick = onDownload,
                    loading = busy,
                    enabled = !busy,
                    leadingIcon = Icons.Default.Download,
                    size = AiButtonSize.Compact,
                )
            }
        }
    }
}
