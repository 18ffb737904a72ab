/*
 * Renders a searchable, sortable list of contributors, where tapping a row expands it into
 * ContributorDetailPanel. Search text and sort choice are held in remembered state. A map of each
 * author's newest loaded commit is built from the commits and feeds the Recent activity sort. The
 * filtered, sorted list is recomputed only when the contributors, the query, the sort or that map
 * change. The same email:name string keys both the lazy items and the single expanded row, so
 * expansion follows a contributor through re-sorting and filtering.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.indexer.GitContributor
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// ---------- Contributors tab ----------

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun ContributorsTab(
    contributors: List<GitContributor>,
    commits: List<GitCommit>,
    window: HistoryWindow,
) {
    // With no contributors, only the placeholder is shown and no search or sort state is created.
    if (contributors.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "No contributor data",
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
        }
        return
    }

    // The query is stored exactly as typed; trimming and lowercasing happen only inside the
    // filter, so the field keeps its spaces.
    var search by remember { mutableStateOf("") }
    // Sorting starts by commit count, highest first.
    var sort by remember { mutableStateOf(ContributorSort.CommitsDesc) }

    // A contributor's "recent activity" is the newest commit of theirs in the
    // currently loaded window, keyed by lowercased email and by lowercased name.
    val recentActivity: Map<String, Long> = remember(commits) {
        // Groups from groupBy are never empty, so maxOf cannot throw; for example, two commits by
        // "Alice@x" at 100 and 300 give "alice@x" -> 300.
        val byEmail = commits.groupBy { it.authorEmail.lowercase() }
            .mapValues { info -> info.value.maxOf { ci -> ci.timestamp } }
        // Names are grouped the same way, so a contributor whose loaded commits use a different
        // email can still be found by name.
        val byName = commits.groupBy { it.authorName.lowercase() }
            .mapValues { info -> info.value.maxOf { ci -> ci.timestamp } }
        // On a key present in both maps, the value from byName replaces the one from byEmail, so
        // an email key can end up holding a name's timestamp.
        byEmail + byName
    }

    // The most recent commit timestamp attributable to [c]: looked up in
    // [recentActivity] by email first, then by name; 0 when none was found.
    fun lastActivity(recentActivity: Map<String, Long>, c: GitContributor): Long =
        recentActivity[c.email.lowercase()] ?: recentActivity[c.name.lowercase()] ?: 0L

    // recentActivity is a key so the Recent activity order is recomputed when the loaded commits
    // change.
    val filtered = remember(contributors, search, sort, recentActivity) {
        // Case-insensitive substring match on name or email; a blank query matches everything.
        val needle = search.trim().lowercase()
        // The needle is trimmed, so a query of only spaces counts as blank and keeps every
        // contributor.
        val matching = if (needle.isEmpty()) {
            contributors
        } else {
            // The filter runs on the contributor list as given, so the sort below sees only the
            // matches.
            contributors.filter { c ->
                c.name.lowercase().contains(needle) || c.email.lowercase().contains(needle)
            }
        }
        when (sort) {
            // This order uses commitCount from the contributor records, so it does not change when
            // the loaded commits change.
            ContributorSort.CommitsDesc -> matching.sortedByDescending { it.commitCount }
            // Contributors with no commit in the loaded window score 0 and sort last;
            // sortedByDescending is stable, so ties keep their incoming order.
            ContributorSort.RecentActivity -> matching.sortedByDescending { lastActivity(recentActivity, it) }
        }
    }

    // The search field, the sort chips and then either the list or its empty message stack in one
    // column with small theme gaps.
    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Search name or email") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (search.isNotEmpty()) {
                    // Clearing empties the query, which hides this button; because a blank needle
                    // matches everyone, it also restores the full list.
                    IconButton(onClick = { search = "" }) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Clear search",
                            modifier = Modifier.size(18.dp),
                            tint = AiTheme.colors.textSecondary,
                        )
                    }
                }
            },
        )
        // The chips are generated from ContributorSort.entries, so there is one chip per sort and
        // exactly one of them is selected.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Sort:",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            // Chips appear in the order the enum entries are declared.
            ContributorSort.entries.forEach { option ->
                FilterChip(
                    selected = sort == option,
                    onClick = { sort = option },
                    label = {
                        Text(
                            when (option) {
                                // This when is exhaustive, so a new ContributorSort entry needs a
                                // chip label here and a sort rule above.
                                ContributorSort.CommitsDesc -> "Most commits"
                                ContributorSort.RecentActivity -> "Recent activity"
                            },
                        )
                    },
                )
            }
        }

        // Here contributors is non-empty and a blank query keeps everyone, so this branch is only
        // reached with a non-blank query.
        if (filtered.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The message quotes the raw query, spaces included, rather than the trimmed
                // needle.
                Text(
                    "No contributors match \"$search\"",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
            }
            // Only the list is skipped; the search field and sort chips above stay visible so the
            // query can be edited or cleared.
            return@Column
        }

        // Key of the contributor row that is expanded, if any.
        var expandedAuthorKey by remember { mutableStateOf<String?>(null) }
        // Keys tie each item to its contributor, so scroll position and expansion follow that
        // person when the sort order changes.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // One row per contributor; tapping a row opens its details below it, one at a time.
            items(filtered, key = { "${it.email}:${it.name}" }) { c ->
                val key = "${c.email}:${c.name}"
                // expanded is derived from the one shared key each time the item composes, so at
                // most one row reads true.
                val expanded = expandedAuthorKey == key
                // Tapping the open row clears the key and closes it; tapping another row replaces
                // the key, which closes the previous one.
                PanelCard(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(AiSpacing.md),
                    onClick = { expandedAuthorKey = if (expanded) null else key },
                ) {
                    // The name and email column takes the remaining width through weight(1f),
                    // which leaves the commit count at the right edge.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                            Text(c.email, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
                        }
                        // The count shown is the record's total, not the number of loaded commits.
                        Text("${c.commitCount} commits", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    }
                    // The panel receives the full loaded commit list rather than a filtered one,
                    // and does its own matching for this contributor.
                    if (expanded) ContributorDetailPanel(c, commits, window)
                }
            }
        }
    }
}
