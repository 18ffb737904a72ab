/*
 * Helpers for the git history screen's contributor and hotspot sections. Thin wrappers pass search
 * input and sort picks into shared MutableState through contributorsSearchChanged and
 * contributorsSortSet. Two builders add keyed rows to a caller's LazyListScope, and every
 * contributor row gets the same expandedAuthorKey state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.seldaro.ai.indexer.FileHotspot
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.indexer.GitContributor

// Clear button shown in the contributor search field while it holds text.
@Composable
private fun contributorsSearchClearButton(search: MutableState<String>) {
    // The button is composed only while the text is non-empty, so it disappears once cleared.
    if (contributorsSearchText(search).isNotEmpty()) {
        // MinTapTarget keeps the touch area usable around the small glyph.
        IconButton(
            onClick = { contributorsSearchChanged(search, "") },
            modifier = Modifier.size(MinTapTarget),
        ) {
            Text("✕", style = SType.Caption, color = SColor.TextMuted)
        }
    }
}

private fun contributorsSearchInput(
    search: MutableState<String>,
    it: String,
) = contributorsSearchChanged(search, it)

private fun contributorsSortPick(
    option: ContributorSort,
    sort: MutableState<ContributorSort>,
) = contributorsSortSet(sort, option)

@Composable
private fun contributorSortLabel(option: ContributorSort) {
    Text(option.label)
}

private fun contributorKey(it: GitContributor) = "${it.email}:${it.name}"

private fun contributorsList(
    filtered: List<GitContributor>,
    expandedAuthorKey: MutableState<String?>,
    commits: List<GitCommit>,
    window: HistoryWindow,
    recentActivity: Map<String, Int>,
    lazyListScope: LazyListScope,
) {
    with(lazyListScope) {
        // Stable keys let row state follow each contributor when the list is filtered or sorted
        // again.
        items(filtered, key = { contributorKey(it) }) { contributor ->
            contributorItem(contributor, expandedAuthorKey, commits, window, recentActivity)
        }
    }
}

/**
 * Hotspot paths serve as keys, so each filePath must appear once in hotspots.
 */
private fun hotspotKey(it: FileHotspot) = it.filePath

private fun hotspotsList(
    hotspots: List<FileHotspot>,
    lazyListScope: LazyListScope,
) {
    with(lazyListScope) {
        items(hotspots, key = { hotspotKey(it) }) { hotspot ->
            hotspotItem(hotspot)
        }
    }
}
