/*
 * Holds two small display helpers for the contributor panel: a stat column with a caption over a
 * number, and a percentage formatter that rounds to one decimal place using whole-number
 * arithmetic instead of a floating-point format call.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.seldaro.ai.ui.theme.AiTheme

@Composable
internal fun ContributorStat(label: String, value: String) {
    Column {
        Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        Text(value, style = AiTheme.type.numeric, color = AiTheme.colors.textPrimary)
    }
}

internal fun formatPct(value: Double): String {
    // Round to one decimal place.
    val tenths = (value * 10.0 + if (value >= 0) 0.5 else -0.5).toLong()
    val whole = tenths / 10
    // Remainder keeps the dividend's sign, so abs keeps the digit positive: -1.25 gives tenths
    // -13, whole -1, frac 3, "-1.3%".
    val frac = kotlin.math.abs(tenths) % 10
    // A zero whole part drops the sign, so negative values keep it here.
    val sign = if (tenths < 0L && whole == 0L) "-" else ""
    return "$sign$whole.$frac%"
}
