/*
 * Builds parts of the git history screen: a strip of three tabs, a lazy-list extension that adds
 * one row per commit, and a compact link showing a commit's short hash. The tabs share one
 * MutableState index, where 0 is commits, 1 is contributors and 2 is hotspots. Each tab both reads
 * and writes that index. Each label reads the size of its MutableState list, so replacing a list
 * refreshes its count.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.FileHotspot
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.indexer.GitContributor
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

// Minimum height of tappable elements.
private val MinTapTarget = 48.dp

// ── Tab strip ─────────────────────────────────────────────────────────────────

@Composable
private fun HistoryTabs(
    selectedTab: MutableState<Int>,
    commits: MutableState<List<GitCommit>>,
    contributors: MutableState<List<GitContributor>>,
    hotspots: MutableState<List<FileHotspot>>,
) {
    // A tab is selected when the shared index equals its position, and a tap writes that position.
    // Any index other than 0, 1 or 2 leaves no tab selected.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
    ) {
        // An empty commit list shows "Commits (0)".
        Text(
            text = "Commits (${commits.value.size})",
            modifier = Modifier.padding(AiSpacing.md),
        )
    }
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
    ) {
        Text(
            text = "Contributors (${contributors.value.size})",
            modifier = Modifier.padding(AiSpacing.md),
        )
    }
    Tab(
        selected = selectedTab.value == 2,
        onClick = { selectedTab.value = 2 },
    ) {
        Text(
            text = "Hotspots (${hotspots.value.size})",
            modifier = Modifier.padding(AiSpacing.md),
        )
    }
}

// ── Commit list ───────────────────────────────────────────────────────────────

// Commit rows are keyed by hash so they keep their state when the list changes.
private fun LazyListScope.commitItems(
    commits: List<GitCommit>,
    onCommitClick: (GitCommit) -> Unit,
) {
    // Hashes must be unique within the list, because a lazy list rejects duplicate keys. Each
    // row's click passes back the commit it was built from.
    items(commits, key = { it.hash }) { commit ->
        CommitRow(commit = commit, onClick = { onCommitClick(commit) })
    }
}

// ── Commit hash link ──────────────────────────────────────────────────────────

// Short hash with an "open" icon; tapping it runs onHashClick.
@Composable
private fun CommitHashLink(commit: GitCommit, onHashClick: () -> Unit) {
    // heightIn keeps the row at least 48dp tall, so the short text and the 12dp icon still make a
    // full-size tap area.
    Row(
        modifier = Modifier
            .heightIn(min = MinTapTarget)
            .seldaroPress(onClick = { onHashClick() })
            .padding(end = AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // take(8) turns a 40-character hash into its first eight characters. A hash shorter than
        // eight characters is shown whole.
        Text(
            text = commit.hash.take(8),
            color = AiTheme.colors.accent,
            style = AiTheme.type.numeric,
        )
        Spacer(Modifier.width(AiSpacing.xs))
        // The icon has no content description, so the hash text beside it is the only label.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = AiTheme.colors.accent,
        )
    }
}
