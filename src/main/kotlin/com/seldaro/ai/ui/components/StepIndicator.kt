/*
 * Draws one row of a numbered checklist: a 24dp circle holding the step number or a check mark,
 * and the step title beside it. Two flags, done and active, pick the fill colour, the mark and the
 * text colour.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** One numbered step of a checklist: a check once [done], the accent while [active], muted otherwise. */
@Composable
fun StepIndicator(number: Int, title: String, done: Boolean, active: Boolean, modifier: Modifier = Modifier) {
    val colors = AiTheme.colors
    // Done takes precedence over active. A step with both flags set draws as done, in the success
    // colour.
    val fill = when {
        done -> colors.success.fg
        active -> colors.accent
        else -> colors.raised
    }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(24.dp).background(fill, CircleShape), contentAlignment = Alignment.Center) {
            // A completed step swaps its number for a check mark. The mark's content description
            // is the only text read out for the circle.
            if (done) {
                Icon(Icons.Default.Check, contentDescription = "Done", tint = colors.onAccent, modifier = Modifier.size(14.dp))
            } else {
                // Only the active step puts its number in the on-accent colour, to contrast with
                // the accent fill. Pending steps use secondary text on the raised fill.
                Text("$number", style = AiTheme.type.caption, color = if (active) colors.onAccent else colors.textSecondary)
            }
        }
        Text(
            title,
            style = AiTheme.type.body,
            color = if (done || active) colors.textPrimary else colors.textSecondary,
        )
    }
}
