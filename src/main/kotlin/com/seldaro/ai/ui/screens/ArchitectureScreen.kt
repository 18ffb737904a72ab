/*
 * Shows the indexed file-dependency graph, with each source file followed by the files it points
 * to and the most connected files first. One effect counts the edges, fetches the dependency rows
 * and groups them by source path into pairs of source and targets. Three states drive the body: a
 * null graph without an error is loading, an empty or missing graph is the empty state, and
 * anything else is the list. A load failure is logged, shown in a banner and leaves the graph
 * null.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** The indexed file-dependency graph: each file with the files it depends on, most connected first. */
@Composable
fun ArchitectureScreen(repository: AppDataRepository, modifier: Modifier = Modifier) {
    // Null until loading succeeds; it stays null after a failure.
    var graph by remember { mutableStateOf<List<Pair<String, List<String>>>?>(null) }
    var edgeCount by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the repository, so a different repository instance reloads the graph.
    LaunchedEffect(repository) {
        try {
            // The count is read first and then passed to browseFileDependencies together with 0.
            edgeCount = repository.countFileDependencies()
            // Rows group by sourcePath with their targetPath values, a missing key becomes "", and
            // a source with 5 targets sorts before one with 2.
            graph = repository.browseFileDependencies(edgeCount, 0)
                .groupBy({ it["sourcePath"].orEmpty() }, { it["targetPath"].orEmpty() })
                .toList()
                .sortedByDescending { it.second.size }
        } catch (e: Exception) {
            Logger.e("Architecture", "Failed to load the dependency graph", e)
            error = e.message ?: "Failed to load the dependency graph"
        }
    }
    Column(modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        val current = graph
        PageHeader(
            title = "Architecture",
            subtitle = current?.let { "${it.size} files with dependencies, $edgeCount edges" },
        )
        error?.let { ErrorBanner(it) }
        when {
            current == null && error == null -> LoadingState(label = "Loading the dependency graph…")
            // After a failure the graph is still null, so the banner above and this empty state
            // show together.
            current.isNullOrEmpty() -> EmptyStateView(
                title = "No dependencies indexed",
                description = "Index a project to see how its files depend on each other.",
                icon = Icons.Default.AccountTree,
            )
            else -> LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // Each pair splits into the source path and its target list; the card title gives
                // the target count.
                items(current) { (source, targets) ->
                    PanelCard(Modifier.fillMaxWidth(), title = "$source (${targets.size})") {
                        targets.forEach { target ->
                            Text("→ $target", style = AiTheme.type.code, color = AiTheme.colors.textSecondary, modifier = Modifier.padding(vertical = 1.dp))
                        }
                    }
                }
            }
        }
    }
}
