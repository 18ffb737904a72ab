/*
 * Shows the git history of one indexed directory. It loads the directory list from the repository,
 * and the user picks a directory through the callback passed to ActiveProjectScope or through the
 * chips. For that path and the chosen time window, it asks the GitAnalyzer for the branch,
 * commits, contributors and hotspots. The results sit in local Compose state and appear in three
 * tabs. A LaunchedEffect keyed on path and window reloads everything. CommitsTab filters the
 * loaded commits again against a cutoff computed from the current clock, and clicking a commit
 * opens the detail sheet.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileHotspot
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.indexer.GitContributor
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.coroutines.cancellation.CancellationException

/**
 * Log tag used by both Logger.e calls in this screen.
 */
private const val TAG = "GitHistoryScreen"

/**
 * Selectable time window for history, contributor counts, and hotspots.
 * [sinceArg] is passed to the git analyzer as the lower time bound, or
 * null for no bound.
 */
internal enum class HistoryWindow(val label: String, val sinceArg: String?) {
    /**
     * The screen saves the window by its ordinal, so reordering these entries changes which window
     * a saved ordinal restores. Any new entry also needs a matching branch in the minute table in
     * CommitsTab.
     */
    AllTime("All time", null),
    Days30("30 days", "30 days ago"),
    Days90("90 days", "90 days ago"),
    Year("1 year", "365 days ago"),
}

/**
 * Minimum height given to chip labels and chip wrappers so each tap area is at least 44dp tall.
 */
private val MinTapTarget = 44.dp

/**
 * Maximum number of commits requested from `gitAnalyzer.repoHistory()`.
 */
private const val GIT_COMMIT_LIMIT = 500

/**
 * Owns all loading state for the screen and passes read-only slices to the tab composables.
 */
@Composable
fun GitHistoryScreen(
    repository: AppDataRepository,
    gitAnalyzer: GitAnalyzer,
    modifier: Modifier = Modifier
) {
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    var selectedDirId by remember { mutableStateOf<Long?>(null) }
    var selectedDirPath by remember { mutableStateOf<String?>(null) }
    var isGitRepo by remember { mutableStateOf(false) }
    var branch by remember { mutableStateOf<String?>(null) }
    var commits by remember { mutableStateOf<List<GitCommit>>(emptyList()) }
    var contributors by remember { mutableStateOf<List<GitContributor>>(emptyList()) }
    var hotspots by remember { mutableStateOf<List<FileHotspot>>(emptyList()) }
    // Kept with rememberSaveable, so the open tab survives saved-state restore, while the loaded
    // git data does not and is fetched again.
    var selectedTab by rememberSaveable { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Stores the ordinal rather than the enum. getOrElse falls back to AllTime if a restored
    // ordinal is out of range.
    var windowOrdinal by rememberSaveable { mutableStateOf(HistoryWindow.AllTime.ordinal) }
    val window = HistoryWindow.entries.getOrElse(windowOrdinal) { HistoryWindow.AllTime }
    // A non-null value shows CommitDetailSheet, and dismissing it sets this back to null.
    var detailCommit by remember { mutableStateOf<GitCommit?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition. On failure the list stays
    // empty and only the error banner explains why.
    LaunchedEffect(Unit) {
        try {
            directories = repository.fetchAllDirectories()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to load directories", e)
            errorMessage = "Failed to load directories: ${e.message}"
        }
    }

    // The callback looks the path up in the current directories list. If the id is not found, the
    // path becomes null, and the loader below then returns early.
    ActiveProjectScope(
        directories,
        true,
        { dirId ->
            selectedDirId = dirId
            selectedDirPath = directories.find { it.id == dirId }?.path
        },
    )

    // Load git data whenever the selected directory OR the time window
    // changes.
    LaunchedEffect(selectedDirPath, window) {
        // With no path, nothing is reset: isLoading stays false and any earlier results remain in
        // state.
        val path = selectedDirPath ?: return@LaunchedEffect
        isLoading = true
        errorMessage = null
        try {
            // When this is false, branch, commits, contributors and hotspots keep their previous
            // values. The UI hides them behind the "Not a git repository" state.
            isGitRepo = gitAnalyzer.isGitRepo(path)
            if (isGitRepo) {
                val since = window.sinceArg
                branch = gitAnalyzer.currentBranch(path)
                // The analyzer returns at most GIT_COMMIT_LIMIT commits. The cap notice further
                // down depends on this list reaching exactly that size or more.
                commits = gitAnalyzer.repoHistory(path, limit = GIT_COMMIT_LIMIT, sinceIso8601 = since)
                // Contributors come from the analyzer rather than from the
                // capped `commits` list above.
                contributors = gitAnalyzer.contributors(path, sinceIso8601 = since)
                // Only the top 30 hotspots are requested, so the Hotspots tab count never reflects
                // more than the analyzer returns for topN = 30.
                hotspots = gitAnalyzer.hotspots(path, topN = 30, sinceIso8601 = since)
            }
        } catch (e: CancellationException) {
            // Changing the path or window cancels this effect. Rethrowing lets cancellation finish
            // instead of being caught below and shown as a failed analysis.
            throw e
        } catch (e: Exception) {
            Logger.e(TAG, "Git analysis failed for $path", e)
            errorMessage = "Git analysis failed: ${e.message}"
        } finally {
            // Runs on success, failure and cancellation. After a cancellation, the restarted
            // effect sets isLoading back to true.
            isLoading = false
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)
    ) {
        PageHeader(
            title = "Git History",
            subtitle = "Commits, contributors, and change hotspots for the indexed repository"
        )

        // An error from either effect is shown above all other content until the next load clears
        // it.
        errorMessage?.let { msg ->
            ErrorBanner(message = msg)
        }

        // Directory selector; switching re-runs the analysis for that
        // directory.
        if (directories.size > 1) {
            // The chip row only appears when more than one directory is indexed. With a single
            // directory, selection happens only through the ActiveProjectScope callback.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)
            ) {
                directories.forEach { dir ->
                    FilterChip(
                        selected = selectedDirId == dir.id,
                        onClick = {
                            selectedDirId = dir.id
                            selectedDirPath = dir.path
                        },
                        label = {
                            val repoName = dir.path.substringAfterLast('/').substringAfterLast('\\')
                            Column {
                                // The name is the text after the last slash and then after the
                                // last backslash. For example, "/home/u/app" gives "app", and
                                // "C:\code\app" also gives "app".
                                Text(repoName, style = AiTheme.type.caption, fontWeight = FontWeight.SemiBold)
                                Text(
                                    dir.path,
                                    style = AiTheme.type.caption,
                                    color = AiTheme.colors.textTertiary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    )
                }
            }
        }

        // Loading takes priority over the other states. Because isGitRepo starts false, the "Not a
        // git repository" view is what shows before any directory has been analyzed.
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingState(label = "Analyzing git history…")
            }
        } else if (!isGitRepo) {
            EmptyStateView(
                title = "Not a git repository",
                description = "The selected directory has no git history to analyze.",
                icon = Icons.Default.Warning
            )
        } else {
            // Branch info card
            if (branch != null) {
                // The card is hidden when currentBranch returned null.
                PanelCard(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(AiSpacing.md)
                ) {
                    // branch is a delegated var, so Kotlin cannot smart-cast it after the null
                    // check. The elvis is needed to get a non-null String.
                    StatusPill(
                        label = branch ?: "",
                        status = AiStatus.Success,
                        icon = Icons.Default.AccountTree
                    )
                }
            }

            // Time-window selector. FilterChip is not a 44dp
            // touch target by itself, so each label is given a
            // MinTapTarget minimum height.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Small decorative icon that comes before the window chips. Its contentDescription
                // labels the row for accessibility.
                Icon(
                    imageVector = Icons.Default.Schedule,
                    contentDescription = "History window",
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.textTertiary
                )
                // Selecting a chip changes windowOrdinal and therefore window. That change is a
                // key of the loading effect, so all git data reloads for the new window.
                HistoryWindow.entries.forEach { option ->
                    FilterChip(
                        selected = window == option,
                        onClick = { windowOrdinal = option.ordinal },
                        label = {
                            Box(
                                modifier = Modifier.heightIn(min = MinTapTarget),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                Text(option.label, style = AiTheme.type.caption)
                            }
                        }
                    )
                }
            }

            // At the commit cap, older commits in the window are not
            // loaded, so the stats below only describe the loaded slice.
            if (commits.size >= GIT_COMMIT_LIMIT) {
                // For AllTime, sinceArg is null and the note is empty. For Days90 it becomes " in
                // the last 90 days".
                val windowNote = window.sinceArg?.let { " in the last ${window.label}" } ?: ""
                Text(
                    text = "Showing the newest $GIT_COMMIT_LIMIT commits$windowNote — older commits in this window are not loaded, so the counts and percentages below describe this slice, not the whole repository. Narrow the window to see an exact picture.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.warning.fg
                )
            }

            // Tabs
            PrimaryTabRow(
                selectedTabIndex = selectedTab
            ) {
                // Tab counts show the loaded list sizes. The Commits count is not filtered, so it
                // can be larger than the number of rows CommitsTab shows after its own cutoff.
                Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 },
                    text = { Text("Commits (${commits.size})", style = AiTheme.type.caption) })
                Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 },
                    text = { Text("Contributors (${contributors.size})", style = AiTheme.type.caption) })
                Tab(selected = selectedTab == 2, onClick = { selectedTab = 2 },
                    text = { Text("Hotspots (${hotspots.size})", style = AiTheme.type.caption) })
            }

            // The when has no else branch. selectedTab is only ever set to 0, 1 or 2 by the tabs
            // above, so one branch always matches.
            when (selectedTab) {
                0 -> CommitsTab(
                    commits = commits,
                    window = window,
                    onCommitClick = { detailCommit = it }
                )
                // The contributors tab gets the capped commits list together with the analyzer's
                // contributor totals.
                1 -> ContributorsTab(contributors, commits, window)
                2 -> HotspotsTab(hotspots, window)
            }
        }
    }

    // Commit detail sheet
    detailCommit?.let { commit ->
        CommitDetailSheet(
            commit = commit,
            onDismiss = { detailCommit = null }
        )
    }
}

/**
 * Renders the loaded commits after applying a client-side time cutoff, and reports clicks upward
 * so the screen can open the detail sheet.
 */
@Composable
private fun CommitsTab(
    commits: List<GitCommit>,
    window: HistoryWindow,
    onCommitClick: (GitCommit) -> Unit
) {
    // Keyed on commits and window only, so the clock is read when either key changes. The cutoff
    // does not move forward while the tab stays open.
    val filtered = remember(commits, window) {
        val cutoff = window.sinceArg?.let { since ->
            val minutes = when (window) {
                // For example, 30 × 24 × 60 = 43,200 minutes. Multiplied by 60 × 1000 below, that
                // is 2,592,000,000 ms, so the cutoff is now minus about 30 days.
                HistoryWindow.Days30 -> 30L * 24 * 60
                HistoryWindow.Days90 -> 90L * 24 * 60
                HistoryWindow.Year -> 365L * 24 * 60
                // Never reached here because AllTime has a null sinceArg. The branch only exists
                // to make the when exhaustive.
                HistoryWindow.AllTime -> 0L
            }
            // The cutoff is in epoch milliseconds, the same unit as GitCommit.timestamp in the
            // comparison below.
            kotlin.time.Clock.System.now().toEpochMilliseconds() - minutes * 60 * 1000
        }
        // A null cutoff (AllTime) passes the list through unchanged. Otherwise a commit is kept
        // only if its timestamp is at or after the cutoff.
        cutoff?.let { c -> commits.filter { it.timestamp >= c } } ?: commits
    }
    // Returns early, so the LazyColumn is never built for an empty result.
    if (filtered.isEmpty()) {
        EmptyStateView(
            title = "No commits",
            description = "No commit history found in this repository for the selected window.",
            icon = Icons.Default.AccountTree
        )
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Keys must be unique within a LazyColumn, so this relies on each commit hash appearing
        // only once in the list.
        items(filtered, key = { it.hash }) { commit ->
            PanelCard(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(AiSpacing.md)
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the first seven characters of the hash. take returns the whole
                        // string if the hash is shorter.
                        Text(commit.hash.take(7), style = AiTheme.type.code, color = AiTheme.colors.accent)
                        // The timestamp is divided by 1000, so formatTimestamp receives seconds,
                        // not the milliseconds used in the filter.
                        Text(
                            text = formatTimestamp(commit.timestamp / 1000),
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textTertiary
                        )
                    }
                    // Long messages are cut to two lines with an ellipsis.
                    Text(
                        text = commit.message,
                        style = AiTheme.type.body,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(vertical = AiSpacing.xs)
                    )
                    Text(
                        commit.authorName,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textTertiary
                    )
                    // FilterChip alone is about 32dp tall on
                    // Android — below this project's 44dp
                    // touch-target floor, so wrap rather than
                    // resize the chip itself.
                    Box(
                        modifier = Modifier.fillMaxWidth().heightIn(min = MinTapTarget),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // This chip is never selected and works only as a button. It passes this
                        // commit to onCommitClick, which opens the detail sheet.
                        FilterChip(
                            selected = false,
                            onClick = { onCommitClick(commit) },
                            label = { Text("View diff", style = AiTheme.type.caption) }
                        )
                    }
                }
            }
        }
    }
}
