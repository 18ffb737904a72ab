/*
 * Renders a repository's commit history entries and a detail sheet for one commit. formatTimestamp
 * turns epoch seconds into a rough relative age by integer division over fixed unit lengths.
 * CommitRow shows a short hash that opens the sheet through the caller's callback, and a subject
 * line that expands to the message body when the body has text. CommitDetailSheet hosts a modal
 * bottom sheet whose content lists the full hash with a copy button, then author, email, relative
 * date and the untruncated message. The sheet treats the commit timestamp as milliseconds and
 * divides it by 1000 before formatting.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.HorizontalDivider
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock

/**
 * Zero or negative input yields an empty string. A timestamp in the future gives a negative
 * difference and shows "just now". Months count as 30 days and years as 365, so 90000 s shows "1d
 * ago" and 2592000 s shows "1mo ago".
 */
internal fun formatTimestamp(epochSeconds: Long): String {
    if (epochSeconds <= 0) return ""
    // The current clock is read on each call and nothing recomposes on a timer, so a shown age
    // stays the same until the row is drawn again.
    val nowSec = Clock.System.now().epochSeconds
    val diffSec = nowSec - epochSeconds
    return when {
        diffSec < 60 -> "just now"
        // Integer division truncates, so 150 s shows "2m ago" and 3599 s shows "59m ago".
        diffSec < 3600 -> "${diffSec / 60}m ago"
        diffSec < 86400 -> "${diffSec / 3600}h ago"
        diffSec < 86400 * 30 -> "${diffSec / 86400}d ago"
        // 40 days is 3,456,000 s, which divided by 2,592,000 gives "1mo ago".
        diffSec < 86400 * 365 -> "${diffSec / (86400 * 30)}mo ago"
        else -> "${diffSec / (86400 * 365)}y ago"
    }
}


/**
 * Single commit row. Tap the body to expand/collapse the commit message,
 * tap the hash to open the detail bottom sheet.
 */
@Composable
internal fun CommitRow(
    commit: GitCommit,
    onHashClick: () -> Unit,
) {
    // Splitting is redone only when the message text changes.
    val lines = remember(commit.message) { commit.message.lines() }
    // An empty message still yields one empty line, so the subject is "" and hasMore is false.
    val firstLine = lines.firstOrNull().orEmpty()
    // Trailing blank lines alone do not make the row expandable.
    val hasMore = lines.size > 1 && lines.drop(1).any { it.isNotBlank() }
    // Expansion state resets whenever the row is rebound to a different commit.
    var expanded by remember(commit.hash) { mutableStateOf(false) }
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(AiSpacing.md),
    ) {
        // Shows at most the first 7 characters of the hash. Shorter hashes appear in full.
        Text(
            text = commit.hash.take(7),
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.body,
            modifier = Modifier.clickable(onClick = onHashClick),
        )
        // The subject is clickable only when there is a body to reveal.
        Text(
            text = firstLine,
            style = AiTheme.type.body,
            modifier = if (hasMore) Modifier.clickable { expanded = !expanded } else Modifier,
        )
        if (hasMore && expanded) {
            // The body is trimmed, so the blank line usually following a subject does not appear
            // as a leading gap.
            Text(
                text = lines.drop(1).joinToString("\n").trim(),
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.body,
            )
        }
    }
}

/**
 * Bottom sheet that shows the commit hash (tap to copy), its author, email and date, and the full
 * commit message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CommitDetailSheet(
    commit: GitCommit,
    onDismiss: () -> Unit,
) {
    // Default sheet state, opened and dismissed through the ModalBottomSheet it is passed to.
    val sheetState = rememberModalBottomSheetState()
    // The clipboard copier is remembered here and handed down, so the content composable only
    // calls it with a string.
    val copyToClipboard = rememberClipboardCopy()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // Dismissal is handled only by the sheet's onDismissRequest, which calls the caller's
        // onDismiss.
        CommitDetailSheetContent(commit, copyToClipboard)
    }
}

// Content of the commit detail sheet: the commit hash, author, email, date and message,
// with a button that copies the hash.
@Composable
private fun CommitDetailSheetContent(
    commit: GitCommit,
    copyToClipboard: (String) -> Unit,
) {
    // The padding is applied before verticalScroll, so it stays fixed around the scrolling area
    // and a long message scrolls within the sheet.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.xl)
                .padding(bottom = AiSpacing.xl)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        // Header row: commit hash + copy button
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the hash column whatever width the copy button leaves, so a long
            // hash wraps inside it instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                SectionLabel(text = "Commit")
                Text(
                    text = commit.hash,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                )
            }
            // The full hash goes to the clipboard, while the log line holds only a fixed text and
            // never the hash itself.
            SecondaryButton(
                text = "Copy hash",
                onClick = {
                    copyToClipboard(commit.hash)
                    Logger.i("GitHistoryScreen", "Copied commit hash to clipboard")
                },
                leadingIcon = Icons.Default.ContentCopy,
            )
        }

        DetailRow(label = "Author", value = commit.authorName, icon = Icons.Default.Person)
        DetailRow(label = "Email", value = commit.authorEmail, icon = Icons.Default.Email)
        // A timestamp under 1000 ms becomes 0 s, so formatTimestamp returns "" and the raw number
        // shows instead, e.g. "500".
        val relativeTime = formatTimestamp(commit.timestamp / 1000)
        // Fall back to the raw timestamp when it cannot be formatted
        DetailRow(
            label = "When",
            value = relativeTime.ifEmpty { commit.timestamp.toString() },
            icon = Icons.Default.Schedule,
        )

        // Separates the commit metadata above from the message below.
        HorizontalDivider(color = AiTheme.colors.borderSubtle)

        SectionLabel(text = "Message")
        // The whole message is shown untruncated, in the code style.
        Text(
            text = commit.message,
            style = AiTheme.type.code,
            color = AiTheme.colors.textPrimary,
        )
    }
}
