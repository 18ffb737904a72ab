/*
 * Shows code-size and complexity figures for indexed directories, either for one chosen directory
 * or for all of them. A single LaunchedEffect loads the directory list, a summary and per-file
 * metrics from the repository into remembered state, and the layout below picks one of four views
 * from that state. The directory chips and the retry button only change the effect's keys, which
 * restarts the load. The private helpers draw one KPI card each and a lazy per-file table whose
 * columns line up with the header row built in the screen.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.ProjectMetricsSummary
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun MetricsDashboardScreen(repository: AppDataRepository) {
    // Stays null until the first load succeeds; a null summary or one with zero files falls
    // through to the empty-state message.
    var summary by remember { mutableStateOf<ProjectMetricsSummary?>(null) }
    var fileMetrics by remember { mutableStateOf<List<FileMetricsResult>>(emptyList()) }
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    var selectedDirectoryId by remember { mutableStateOf<Long?>(null) }
    // Starts true so the first frame shows the loading view rather than the empty-state text
    // before any fetch has run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Carries no data and is only used as an effect key; bumping it re-runs the load with the same
    // directory selection.
    var retryTick by remember { mutableStateOf(0) }

    // Besides the chips below, this callback is the only other writer of selectedDirectoryId, so
    // anything it sets triggers a reload just as a chip click does.
    ActiveProjectScope(directories) { selectedDirectoryId = it }

    // Any change to either key cancels the running load and starts a new one, so a quick series of
    // chip clicks ends with the last selection's data.
    LaunchedEffect(selectedDirectoryId, retryTick) {
        isLoading = true
        try {
            // The directory list is fetched again on every run, so the chips pick up directories
            // indexed since the last load.
            directories = repository.fetchAllDirectories()
            summary = repository.getMetricsSummary(directoryId = selectedDirectoryId)
            fileMetrics = repository.getAllFileMetrics(directoryId = selectedDirectoryId)
            // Cleared only after all three calls succeed; if a later call throws, values already
            // assigned in this run stay on screen behind the error banner.
            errorMessage = null
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change ends the coroutine instead of being
            // shown as an error message.
            throw e
        } catch (e: Exception) {
            // If the exception has no message this stays null, and the when below then shows
            // whatever summary is held instead of the banner.
            errorMessage = e.message
        } finally {
            // Runs on cancellation too, but a restarted effect sets the flag back to true on its
            // first line.
            isLoading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(AiSpacing.xl)) {
        PageHeader(
            title = "Code Metrics",
            subtitle = "Size, complexity, and parser coverage for indexed code",
        ) {
            // With no indexed directories there are no chips, not even "All".
            if (directories.isNotEmpty()) {
                Text("Directory:", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                FilterChip(
                    selected = selectedDirectoryId == null,
                    onClick = { selectedDirectoryId = null },
                    label = { Text("All", style = AiTheme.type.caption) },
                )
                directories.forEach { dir ->
                    FilterChip(
                        selected = selectedDirectoryId == dir.id,
                        onClick = { selectedDirectoryId = dir.id },
                        label = { Text(dir.name, style = AiTheme.type.caption) },
                    )
                }
            }
        }

        when {
            // Branch order matters: loading hides any error, and an error hides stale metrics.
            isLoading -> LoadingState(label = "Computing metrics\u2026")
            errorMessage != null -> ErrorBanner(errorMessage!!, onRetry = { retryTick += 1 })
            // A summary reporting zero files is treated as no data and shown with the empty-state
            // message.
            summary != null && summary!!.totalFiles != 0 -> {
                val s = summary!!

                // KPI cards row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    MetricCard(label = "Files", value = s.totalFiles.toString(), modifier = Modifier.weight(1f))
                    MetricCard(label = "Total LOC", value = s.totalLines.toString(), modifier = Modifier.weight(1f))
                    MetricCard(label = "Code Lines", value = s.totalCodeLines.toString(), modifier = Modifier.weight(1f))
                    MetricCard(label = "Comments", value = s.totalCommentLines.toString(), modifier = Modifier.weight(1f))
                    MetricCard(label = "Functions", value = s.totalFunctions.toString(), modifier = Modifier.weight(1f))
                    MetricCard(label = "Classes", value = s.totalClasses.toString(), modifier = Modifier.weight(1f))
                }

                Spacer(modifier = Modifier.height(AiSpacing.sm))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Truncates to one decimal rather than rounding: 3.47 becomes 34.7, then 34,
                    // then 3.4.
                    MetricCard(label = "Avg Complexity", value = "${(s.avgComplexity * 10).toLong() / 10.0}", modifier = Modifier.weight(1f))
                    MetricCard(label = "Max Complexity", value = "${s.maxComplexity}", modifier = Modifier.weight(1f))
                    // Percentage with one truncated decimal: 37 comment lines of 450 gives 0.0822
                    // × 1000 = 82.2, truncated to 82, shown as 8.2%; the guard avoids dividing by
                    // zero lines.
                    MetricCard(label = "Comment Ratio", value = if (s.totalLines > 0) "${(s.totalCommentLines.toDouble() / s.totalLines * 1000).toLong() / 10.0}%" else "0%", modifier = Modifier.weight(1f))
                    MetricCard(label = "Blank Lines", value = "${s.totalBlankLines}", modifier = Modifier.weight(1f))
                }

                Spacer(modifier = Modifier.height(AiSpacing.lg))
                SectionLabel("Per-File Metrics")
                Spacer(modifier = Modifier.height(AiSpacing.sm))

                // Column weights 3, 0.7 and four times 0.5 must match the row weights in
                // MetricsTable, or headers drift from their values.
                Row(
                    modifier = Modifier.fillMaxWidth().background(AiTheme.colors.panelAlt).padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("File", modifier = Modifier.weight(3f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    Text("Lang", modifier = Modifier.weight(0.7f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    Text("LOC", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.End, fontWeight = FontWeight.Bold)
                    Text("Code", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.End, fontWeight = FontWeight.Bold)
                    Text("Cmplx", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.End, fontWeight = FontWeight.Bold)
                    Text("Funcs", modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.End, fontWeight = FontWeight.Bold)
                }

                // The table's LazyColumn fills the remaining height, so only the file rows scroll
                // while the cards and header stay fixed.
                MetricsTable(fileMetrics)
            }
            else -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No metrics available. Index a directory first.", style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}

@Composable
private fun MetricCard(label: String, value: String, modifier: Modifier = Modifier) {
    PanelCard(
        modifier = modifier,
        contentPadding = PaddingValues(AiSpacing.md),
    ) {
        MetricStat(label = label, value = value)
    }
}

@Composable
private fun MetricsTable(metrics: List<FileMetricsResult>) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(metrics) { m ->
            // Complexity above 20 is shown as a warning, above 50 as danger.
            val complexityColor = when {
                m.cyclomaticComplexity > 50 -> AiTheme.colors.danger.fg
                m.cyclomaticComplexity > 20 -> AiTheme.colors.warning.fg
                else -> AiTheme.colors.textPrimary
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Long paths are kept to one line and cut with an ellipsis so every row has the
                // same height.
                Text(m.relativePath, Modifier.weight(3f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Files with no detected language show an empty cell.
                Text(m.language ?: "", Modifier.weight(0.7f), style = MaterialTheme.typography.bodySmall)
                Text("${m.totalLines}", Modifier.weight(0.5f), style = AiTheme.type.codeSmall, textAlign = TextAlign.End)
                Text("${m.codeLines}", Modifier.weight(0.5f), style = AiTheme.type.codeSmall, textAlign = TextAlign.End)
                Text(
                    "${m.cyclomaticComplexity}",
                    Modifier.weight(0.5f),
                    style = AiTheme.type.codeSmall,
                    color = complexityColor,
                    fontWeight = if (m.cyclomaticComplexity > 20) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.End,
                )
                Text("${m.functionCount}", Modifier.weight(0.5f), style = AiTheme.type.codeSmall, textAlign = TextAlign.End)
            }
            // Drawn after every row, including the last.
            HorizontalDivider()
        }
    }
}
