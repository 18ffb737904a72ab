package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.indexer.GitCommit
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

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
        val relativeTime = formatTimestamp(commit.timestamp)
        // Fall back to the raw timestamp when it cannot be formatted
        DetailRow(
            label = "When",
            value = relativeTime.ifEmpty { commit.timestamp.toString() },
            icon = Icons.Default.Schedule,
        )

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
