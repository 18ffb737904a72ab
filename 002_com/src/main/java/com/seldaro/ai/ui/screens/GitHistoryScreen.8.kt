package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.indexer.GitContributor
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// ── state accessors ──────────────────────────────────────────────────────────

/** Select a tab. */
private fun setSelectedTab(selectedTab: MutableState<Int>, tab: Int) {
    selectedTab.value = tab
}

/** Whether a git history load is in flight. */
private fun loadingValue(isLoading: MutableState<Boolean>): Boolean = isLoading.value

/** Flag a load start/finish. */
private fun setLoading(isLoading: MutableState<Boolean>, loading: Boolean) {
    isLoading.value = loading
}

/** The current error message. */
private fun errorMessageValue(errorMessage: MutableState<String>): String = errorMessage.value

/** Surface (or clear) an error message. */
private fun setErrorMessage(errorMessage: MutableState<String>, message: String) {
    errorMessage.value = message
}

/** The selected history window ordinal. */
private fun windowOrdinalValue(windowOrdinal: MutableState<Int>): Int = windowOrdinal.value

/** Set the history window ordinal. */
private fun setWindowOrdinal(windowOrdinal: MutableState<Int>, ordinal: Int) {
    windowOrdinal.value = ordinal
}

/** The commit whose details are open, or null. */
private fun detailCommitValue(detailCommit: MutableState<GitCommit?>): GitCommit? = detailCommit.value

/** Open a commit's details (or clear them when null). */
private fun setDetailCommit(detailCommit: MutableState<GitCommit?>, commit: GitCommit?) {
    detailCommit.value = commit
}

/** Whether a commit row is expanded. */
private fun isExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

/** Toggle a commit row's expansion. */
private fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/** The author key whose commits are shown inline, or null. */
private fun expandedAuthorKeyValue(expandedAuthorKey: MutableState<String?>): String? =
    expandedAuthorKey.value

/** Expand/collapse a contributor's commits. */
private fun setExpandedAuthorKey(expandedAuthorKey: MutableState<String?>, key: String?) {
    expandedAuthorKey.value = key
}

/** The contributor search query. */
private fun searchValue(search: MutableState<String>): String = search.value

/** Set the contributor search query. */
private fun setSearch(search: MutableState<String>, query: String) {
    search.value = query
}

/** The active contributor sort. */
private fun sortValue(sort: MutableState<ContributorSort>): ContributorSort = sort.value

/** Set the contributor sort. */
private fun setSort(sort: MutableState<ContributorSort>, value: ContributorSort) {
    sort.value = value
}

/**
 * Most-recent-activity epoch (ms) for a contributor from the recency map, keyed
 * by lowercased email (falling back to lowercased name). Falls back to 0 when
 * neither key is present.
 */
private fun contributorLastActivity(recentActivity: Map<String, Long>, c: GitContributor): Long =
    recentActivity[c.email.lowercase()] ?: recentActivity[c.name.lowercase()] ?: 0L

/** Pick a directory by id and update the selected path to match. */
private fun onDirectoryPicked(
    selectedDirId: MutableState<Long?>,
    directories: MutableState<List<IndexedDirectory>>,
    selectedDirPath: MutableState<String?>,
    id: Long?
) {
    // Picking the id that is already selected leaves both id and path as they are. Any other id,
    // including null, rewrites both values so they stay consistent.
    if (id != selectedDirIdOf(selectedDirId)) {
        setSelectedDirId(selectedDirId, id)
        val dir = directoriesOf(directories).firstOrNull { it.id == id }
        // The path is looked up by id in the current directory list. When no entry matches, or the
        // id is null, the path becomes null instead of keeping the previous directory's path.
        setSelectedDirPath(selectedDirPath, dir?.path)
    }
}

/** Select a directory from the picker. */
private fun selectDirectory(
    dir: IndexedDirectory,
    selectedDirId: MutableState<Long?>,
    selectedDirPath: MutableState<String?>
) {
    // The id and path are always written together from the same directory, so the picker never
    // shows one directory's id with another's path.
    setSelectedDirId(selectedDirId, dir.id)
    setSelectedDirPath(selectedDirPath, dir.path)
}

/** Directory name text for the picker. */
@Composable
private fun DirectoryNameText(dir: IndexedDirectory) {
    Text(dir.name)
}

/** Branch row shown in the panel card. */
@Composable
private fun ColumnScope.BranchPanelContent(branch: MutableState<String?>) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The content description gives screen readers a name for the icon, since the icon itself
        // carries no text.
        Icon(
            imageVector = Icons.Default.AccountTree,
            contentDescription = "Current branch",
            modifier = Modifier.size(18.dp),
            tint = AiTheme.colors.accent,
        )
        Spacer(Modifier.width(AiSpacing.sm))
        Text("Branch: ", color = AiTheme.colors.textSecondary, style = AiTheme.type.body)
        // The branch must be non-null whenever this panel is composed, because the !! throws on
        // null. The label uses the code style, while the "Branch: " prefix uses the body style.
        Text(branchOf(branch)!!, color = AiTheme.colors.textPrimary, style = AiTheme.type.code)
    }
}

/** Select a history window. */
private fun selectWindow(windowOrdinal: MutableState<Int>, w: HistoryWindow) {
    // Only the ordinal is stored, so the saved value depends on the declaration order of
    // HistoryWindow. Reordering its entries would change which window an existing ordinal selects.
    setWindowOrdinal(windowOrdinal, w.ordinal)
}

/** Window label text. */
@Composable
private fun WindowLabelText(w: HistoryWindow) {
    Text(w.label)
}

/** Commits tab label with a count. */
@Composable
private fun ColumnScope.CommitsHeader(commits: MutableState<List<com.seldaro.ai.indexer.GitCommit>>) {
    Text(
        "Commits (${commitsOf(commits).size})",
        modifier = Modifier.padding(AiSpacing.md)
    )
}
