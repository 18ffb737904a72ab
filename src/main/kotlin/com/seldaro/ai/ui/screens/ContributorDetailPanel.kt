/*
 * Builds the expanded detail view for one contributor from the commits already loaded. It filters
 * those commits to that author, works out the first and last seen timestamps and the author's
 * share of the loaded set, then draws stat rows with ContributorStat and a short commit list.
 * Totals from the contributor record and counts from the loaded list are shown side by side, so
 * they can differ. Only the author filter is remembered; every other derived value is recomputed
 * on each recomposition. When nothing matches, a hint built from the HistoryWindow takes the place
 * of the list.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.indexer.GitContributor
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Shows one contributor's totals, first and last seen times, and recent commits.
@Composable
internal fun ContributorDetailPanel(
    contributor: GitContributor,
    allCommits: List<GitCommit>,
    window: HistoryWindow,
) {
    // Matches on email or name, ignoring case, so a commit under another email but the same name
    // still counts. The filter reruns only when these keys change.
    val authorCommits = remember(contributor.email, contributor.name, allCommits) {
        allCommits.filter {
            it.authorEmail.equals(contributor.email, true) ||
                it.authorName.equals(contributor.name, true)
        }
    }
    // The total comes from the contributor record, so it can exceed the in-view count, which
    // covers only the loaded commits.
    val totalCommits = contributor.commitCount
    // With no matching commits both bounds fall back to 0L, which the check below treats as
    // "unknown".
    val firstSeen = authorCommits.minByOrNull { it.timestamp }?.timestamp ?: 0L
    val lastSeen  = authorCommits.maxByOrNull { it.timestamp }?.timestamp ?: 0L
    // The empty check avoids dividing by zero. For example, 3 of 12 loaded commits gives 25.0.
    val sharePct  = if (allCommits.isEmpty()) 0.0
        else (authorCommits.size * 100.0 / allCommits.size).coerceIn(0.0, 100.0)

    // Fixed 10.dp gaps separate the stat rows, the commit list and the hint, while the outer
    // padding comes from the theme spacing.
    Column(
        modifier = Modifier.padding(AiSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // formatPct renders the share to one decimal place, so 3 of 12 loaded commits shows as
        // 25.0%.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            ContributorStat("Total", totalCommits.toString())
            ContributorStat("In view", authorCommits.size.toString())
            ContributorStat("Share", formatPct(sharePct))
        }
        // The row is hidden when either bound is the 0L fallback.
        if (firstSeen > 0 && lastSeen > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
                // Both bounds are divided by 1000 before formatting, which is the same scaling the
                // commit rows below use.
                ContributorStat("First seen", formatTimestamp(firstSeen / 1000))
                ContributorStat("Last seen", formatTimestamp(lastSeen / 1000))
            }
        }
        // The list and its overflow line appear only when at least one loaded commit matches;
        // otherwise the hint below explains why the list is empty.
        if (authorCommits.isNotEmpty()) {
            SectionLabel("Recent commits")
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                // Shows the first ten in the order of allCommits. No sorting is done here.
                authorCommits.take(10).forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // take(8) returns the whole hash when it is shorter than eight characters,
                        // so a short hash never throws.
                        Text(
                            c.hash.take(8),
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.accent,
                        )
                        Spacer(Modifier.width(AiSpacing.sm))
                        // Only the first line of the message is shown, cut to one line with an
                        // ellipsis.
                        Text(
                            c.message.lineSequence().firstOrNull().orEmpty(),
                            style = AiTheme.type.body,
                            color = AiTheme.colors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // A second spacer comes before the timestamp, and the message in between
                        // takes the remaining width through weight(1f), so the time stays visible
                        // when the message is long.
                        Spacer(Modifier.width(AiSpacing.sm))
                        Text(
                            formatTimestamp(c.timestamp / 1000),
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                }
            }
            // The remainder counts the commits left out by take(10) above.
            if (authorCommits.size > 10) {
                // With 14 matching commits, ten rows are shown and this line reads +4 more.
                Text(
                    "+${authorCommits.size - 10} more — switch to the Commits tab to browse all by this author",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        } else {
            // A window with no sinceArg is described as the commit-count limit rather than a time
            // span.
            val hint = if (window.sinceArg != null) "last ${window.label}" else "loaded 500-commit window"
            // totalCommits comes from the contributor record, so this message can quote a nonzero
            // total even though no loaded commit matched.
            Text(
                "None of this author's $totalCommits commits fall inside the $hint. " +
                    "Widen the window above to see them.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
    }
}
