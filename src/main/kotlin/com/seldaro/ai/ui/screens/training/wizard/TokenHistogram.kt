/*
 * Draws a horizontal bar chart of tokens per example from a histogram given as a list of [upper
 * bound, count] lists. Bars are scaled against the largest count. When maxSeqLen is known it is
 * named in the heading, and buckets above it are tinted with the warning color. The chart is built
 * from plain Rows and Boxes, so there is no axis and each bucket's count is printed beside its
 * bar.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
internal fun TokenHistogram(histogram: List<List<Long>>, maxSeqLen: Int?) {
    // Each entry is read as [upper bound, count]. Entries with fewer than two values are dropped,
    // and any values past the second are ignored.
    val rows =
        histogram.mapNotNull {
            if (it.size >= 2) it[0] to it[1] else null
        }
    // Draws nothing when no row has both a bound and a count. Otherwise the peak is at least 1, so
    // the width division below never divides by zero, even when every count is 0.
    val peak = rows.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: return
    // Rows are drawn in the order given; nothing here sorts buckets by bound.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // For example, maxSeqLen 2048 gives the heading "Tokens per example (max_seq_len 2048)",
        // and null gives no suffix.
        val note = if (maxSeqLen != null) " (max_seq_len $maxSeqLen)" else ""
        SectionLabel("Tokens per example$note")
        // A bucket whose bound equals maxSeqLen is not tinted, because the check is strictly
        // greater than; with 512, bucket 512 is drawn normally and bucket 1024 is tinted.
        for ((bucket, count) in rows) {
            // Rows whose bound exceeds max_seq_len are drawn in the warning color.
            val tooLong = maxSeqLen != null && bucket > maxSeqLen.toLong()
            // The label, bar and count are centered vertically because the bar is only 8 dp tall.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 72 dp label width keeps bars in different rows starting at the same x.
                Text(
                    "≤ $bucket",
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.codeSmall,
                    modifier = Modifier.width(72.dp),
                )
                // Bar width is count/peak, clamped to at least 0.02 so that zero counts still show
                // a sliver, then scaled by 0.7. For example, count 5 with peak 20 gives 0.25 × 0.7
                // = 0.175 of the available width, and count 0 gives 0.014.
                Box(
                    modifier =
                        Modifier
                            .height(8.dp)
                            .fillMaxWidth((count.toFloat() / peak).coerceIn(0.02f, 1f) * 0.7f)
                            .clip(RoundedCornerShape(AiRadius.xs))
                            .background(if (tooLong) AiTheme.colors.warning.fg else AiTheme.colors.accent),
                )
                // The printed count is the raw value, so a zero-count bucket shows 0 beside its
                // minimum-width sliver.
                Text(
                    count.toString(),
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            }
        }
    }
}
