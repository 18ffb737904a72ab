/*
 * Draws a dataset report as one card with no state of its own, rebuilding every part from the
 * report on each composition. The sections stack in a fixed order: status pills for usability,
 * format and chat template; a wrapping row of stat tiles from DatasetReportStats; the token
 * histogram; and the issue list with its copy button. The on-screen issue rows and the copied text
 * both follow the report's issue order. The copied text uses issueText, so each copied line
 * carries the same "line N: code: message" form.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// The dataset report panel: status pills, the flow of report tags, the token
// histogram and the list of dataset issues.
@Composable
fun DatasetReportView(report: DatasetReport) {
    val clipboard = LocalClipboardManager.current
    // Wraps the text in an AnnotatedString, the type the clipboard manager takes, so callers pass
    // a plain string.
    val copy: (String) -> Unit = { clipboard.setText(AnnotatedString(it)) }
    PanelCard {
        // Sections stack in a fixed order: pills, tiles, histogram, then issues.
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The pills share one row, centred vertically so pills of different heights line up.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first pill follows report.ok alone: true gives a success pill and false a
                // danger pill, whatever the issue list holds.
                StatusPill(
                    if (report.ok) "usable" else "has errors",
                    if (report.ok) AiStatus.Success else AiStatus.Danger,
                )
                // The format pill is left out when the report has no format.
                report.format?.let { StatusPill(it, AiStatus.Neutral) }
                // A missing chat template is only a warning; a null value means unknown, and the
                // pill is then omitted.
                report.templatePresent?.let {
                    StatusPill(
                        if (it) "chat template present" else "no chat template",
                        if (it) AiStatus.Success else AiStatus.Warning,
                    )
                }
            }
            // The tiles sit in a FlowRow, so on narrow widths they wrap onto new lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // DatasetReportStats is declared on FlowRowScope, which is why it can only be
                // called inside this block.
                DatasetReportStats(report)
            }
            // The histogram is drawn only when token stats exist and have buckets. A null
            // maxSeqLen is passed through unchanged.
            report.tokens?.let { tokens ->
                if (tokens.histogram.isNotEmpty()) {
                    TokenHistogram(tokens.histogram, report.maxSeqLen)
                }
            }
            // The whole issues section, header included, is omitted when the report holds no
            // issues, even if issuesTruncated is set.
            if (report.issues.isNotEmpty()) {
                // The label takes the spare width through its weight, which pushes the copy button
                // to the row's end.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The count is the number of issues held by the report. A trailing "+" marks
                    // that the report dropped further ones, so "Issues (200+)" means at least 200.
                    SectionLabel(
                        "Issues (${report.issues.size}${if (report.issuesTruncated) "+" else ""})",
                        Modifier.weight(1f),
                    )
                    // Copies every issue in the report, one per line, including those past the 50
                    // shown on screen.
                    GhostButton(
                        "Copy all",
                        remember(copy, report) {
                            { copy(report.issues.joinToString("\n") { issueText(it) }) }
                        },
                        leadingIcon = Icons.Default.ContentCopy,
                        size = AiButtonSize.Compact,
                    )
                }
                // At most 50 issues are listed on screen.
                report.issues.take(50).forEach { issue ->
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        // The fixed width keeps messages aligned; issues without a line number
                        // show a dash.
                        Text(
                            issue.line?.let { "line $it" } ?: "—",
                            modifier = Modifier.width(72.dp),
                            color = AiTheme.colors.textTertiary,
                            style = AiTheme.type.codeSmall,
                        )
                        // Severity is matched as exact strings. Any other value, including other
                        // casing, falls back to the secondary text colour.
                        Text(
                            "${issue.message} (${issue.code})",
                            color = when (issue.severity) {
                                "error" -> AiTheme.colors.danger.fg
                                "warning" -> AiTheme.colors.warning.fg
                                else -> AiTheme.colors.textSecondary
                            },
                            style = AiTheme.type.caption,
                        )
                    }
                }
                // This flag means the report itself stopped collecting issues. It is unrelated to
                // the 50-row cap below, so a report with 80 issues and no truncation lists 50 rows
                // and shows no caption.
                if (report.issuesTruncated) {
                    // The number shown is the count the report holds, for example 200 when the
                    // report stopped collecting at 200.
                    Caption("Only the first ${report.issues.size} issues are reported.")
                }
            }
        }
    }
}
