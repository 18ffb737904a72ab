/*
 * Draws a labelled horizontal usage bar: a caption row with the label and a caller-formatted
 * value, then a 6dp pill-shaped track. The filled part shows used as a share of limit, and its
 * colour switches to danger once the limit is reached.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * A labelled usage bar: [used] out of [limit], with [valueLabel] at the end of the label row.
 * The bar fills to the used share (capped at full) and turns to the danger colour at the limit.
 */
@Composable
fun UsageMeter(
    label: String,
    used: Long,
    limit: Long,
    valueLabel: String,
    modifier: Modifier = Modifier,
) {
    // The share is clamped into 0 to 1, and a limit of zero or less gives an empty bar instead of
    // dividing by zero. For example, 150 used of 100 gives 1.5, which is capped to a full bar, and
    // 25 of 100 gives a quarter.
    val fraction = if (limit > 0) (used.toFloat() / limit).coerceIn(0f, 1f) else 0f
    // Danger applies only when limit is at least 1 and used has reached it. So 100 of 100 is
    // danger, 99 of 100 is accent, and a zero limit never turns red.
    val fill = if (limit in 1..used) AiTheme.colors.danger.fg else AiTheme.colors.accent
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            Text(valueLabel, style = AiTheme.type.caption, color = AiTheme.colors.textPrimary)
        }
        Box(
            Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(AiRadius.pill))
                .background(AiTheme.colors.panelAlt),
        ) {
            // The fill is left out entirely at zero share, so an unused meter shows only the
            // track.
            if (fraction > 0f) Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(fill))
        }
    }
}
