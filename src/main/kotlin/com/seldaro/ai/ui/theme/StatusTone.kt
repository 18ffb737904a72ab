package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * A status tone: foreground + a faint background wash + a same-hue border, used by badge,
 * tinted-row and progress treatments.
 */
@Immutable
data class StatusTone(
    val fg: Color,
    val bg: Color,
    val border: Color,
)
